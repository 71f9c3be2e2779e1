/*
 * Holds the incoming traffic of one queue and mount pair that the manager pushes in. Messages and
 * changed keys are queued under this object's lock, and packetNotify is told after each one. The
 * consumer then drains the queues with the poll methods. Outgoing messages and state changes are
 * built as protobuf messages and passed to the manager's router, and key values are read back from
 * the manager.
 */
package com.valneno.client.imq;

import android.util.Log;

import com.google.protobuf.ByteString;
import com.valneno.protobuf.GwMessages;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class MountSubscription implements PacketSink,PacketSource {
    private static final String TAG = "IMQ.MountSubscription";
    private IMQSubscriptionManager manager;
    private PacketNotify packetNotify;
    private boolean isSubscribed;

    private Queue<String> messages = new LinkedList<String>();
    private Queue<String> changedKeys = new LinkedList<String>();

    String queue;
    String mount;

    MountSubscription(IMQSubscriptionManager manager, String queue, String mount, PacketNotify pn) {
        this.manager = manager;
        this.queue = queue;
        this.mount = mount;
        this.packetNotify = pn;
    }

    public synchronized void addMessage(String message) {
        // Any data from the server marks the subscription as live, which is what subscribed()
        // reports.
        isSubscribed = true;
        // Once 1024 messages are pending, the whole backlog is dropped before the new one is
        // added, so the next poll returns only that new message.
        if (messages.size() >= 1024) {
            Log.e(TAG, "Too long message backlog -- clearing messages.");
            messages.clear();
        }
        messages.add(message);
        // The callback runs while this object's lock is held.
        packetNotify.onPacket(queue, mount, this);
    }

    public synchronized void addChangedKey(String key) {
        isSubscribed = true;
        if (changedKeys.size() >= 1024) {
            Log.e(TAG, "Too long changed key backlog -- clearing changed keys.");
            changedKeys.clear();
        }
        changedKeys.add(key);
        packetNotify.onPacket(queue, mount, this);
    }

    /**
     * User presence changes are not queued; they go straight to the callback without taking the
     * lock.
     */
    public void addChangedUser(String user, boolean isHere) {
        isSubscribed = true;
        packetNotify.onUserChange(queue, mount,user, isHere);
    }

    /**
     * Remove this subscription from the associated Subscription Manager.
     */
    public void unsubscribe() {
        manager.unsubscribe(this);
    }

    /**
     * Return if this subscription has received any data from the server.
     */
    public boolean subscribed() {
        return this.isSubscribed;
    }


    /**
     * Get the current subscribers for this store.
     * @return Read only list of the subscribers.
     */
    public List<String> subscribers() {
        return manager.queueSubscribersReadOnly(queue);
    }

    @Override
    public void setPacketNotify(PacketNotify pn) {
        packetNotify = pn;
    }

    @Override
    public synchronized String getNextMessage() {
        // poll() returns null on an empty queue rather than throwing.
        return messages.poll();
    }

    @Override
    public synchronized String getNextChangedKey() {
        return changedKeys.poll();
    }

    @Override
    public String getValueOf(String key) {
        // Values are looked up in the manager's state on each call, not cached here.
        return manager.getKeyValue(queue, mount, key);
    }

    @Override
    public void sendMessage(String s) {
        // The text is sent as its UTF-8 bytes.
        GwMessages.MsgC2gSendMessage msg = GwMessages.MsgC2gSendMessage.newBuilder()
                .setMessage(ByteString.copyFromUtf8(s))
                .setMount(mount)
                .setQueue(queue).build();
        manager.router.sendSendMessage(msg);
    }


    @Override
    public void setValue(String key, String value) {
        // Each call sends a state change carrying exactly one key/value property.
        GwMessages.StateProperty prop = GwMessages.StateProperty.newBuilder()
                .setKey(key)
                .setValue(ByteString.copyFromUtf8(value)).build();
        GwMessages.MsgC2gStateChange msg = GwMessages.MsgC2gStateChange.newBuilder()
                .addProperties(prop)
                .setMount(mount)
                .setQueue(queue).build();
        manager.router.sendStateChange(msg);
    }
}
