package com.valneno.client.imq;

/**
 * This interface represents facilities allowing to write output to an IMQ stream
 */
public interface PacketSink {

    // Send a new message into the mount.
    void sendMessage(String message);

    // Set a key value in the mount state.
    void setValue(String key, String value);

}
