package com.valneno.client.imq;

public interface PacketNotify {
    /**
     * This is called once for each queued item, while the source's lock is held.
     */
    public void onPacket(String queue, String mount, PacketSource packetSource);
    public void onUserChange(String queue, String mount, String userid, boolean here);
    /**
     * IMQSubscriptionManager does not call this at present.
     */
    public void onSyncReset(String queue, String mount);
}
