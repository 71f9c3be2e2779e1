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
     * @param gwSite   The site to use.
     * @param gwId     The user ID of the user to use when talking to the gateway.
     * @param username Username of the corresponding gwId.
     * @param gwTicket Session ticket of the user in question
     * @param gwSalt   Salt value for the session.
     */
    void setCredentials(String gwSite, int gwId, String username, String gwTicket, String gwSalt) throws Exception;

    /**
     * Subscribe to a mount in a queue. After subscription succeeds, the caller
     * can use the MountSubscription object to communicate with the gateway.
     */
    MountSubscription subscribe(String queue, String mount, PacketNotify sink);
}
