package com.valneno.client.imq;

/**
 * This interface allows polling an IMQ for incoming data.
 */
public interface PacketSource {
    void setPacketNotify(PacketNotify pn);

    // Return next message received in the mount, or null if there are none left.
    String getNextMessage();

    // Return next key in the state that has changed, or null if there are none left.
    String getNextChangedKey();

    // Return the value of a specific key in the connections mount state.
    String getValueOf(String key);
}
