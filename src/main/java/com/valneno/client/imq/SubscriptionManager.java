package com.valneno.client.imq;

/**
 * The main interface into the IMQ system. This can be extended to other classes than
 * just the IMQSubscriptionManager instances.
 */
public interface SubscriptionManager {
    /**
     * Set credentials for the connection used to talk with the gateway.
     * This must be called before the first time subscribe() is called.
     *
     * @param host   The gateway host to connect to.
     * @param port   The gateway port.
     * @param userId The user ID of the user to use when talking to the gateway.
     * @param cookie Session ticket of the user in question
     * @param token  Salt value for the session.
     */
    void setCredentials(String host, int port, String userId, String cookie, String token) throws Exception;

    /**
     * Subscribe to a mount in a queue. After subscription succeeds, the caller
     * can use the MountSubscription object to communicate with the gateway.
     */
    MountSubscription subscribe(String queue, String mount, PacketNotify sink);
}
