/*
 * Tracks the client's queue subscriptions and the state the gateway reports for them, keyed by
 * queue name and then by mount name. subscribe() and unsubscribe() keep a QueueInfo only while
 * some MountSubscription uses it, sending a gateway subscribe on the first subscription and an
 * unsubscribe after the last. Gateway callbacks from IMQPacketRouter update subscriber lists,
 * cached key values and sequence numbers, and pass each change to the affected MountSubscriptions.
 * getAllQueues lets the router resubscribe every queue with its sequence after sign-in.
 */
package com.valneno.client.imq;

import android.util.Log;

import com.valneno.protobuf.GwMessages.MsgC2gSubscribe;
import com.valneno.protobuf.GwMessages.MsgC2gUnsubscribe;
import com.valneno.protobuf.GwMessages.MsgG2cCreateMount;
import com.valneno.protobuf.GwMessages.MsgG2cJoinedQueue;
import com.valneno.protobuf.GwMessages.MsgG2cLeftQueue;
import com.valneno.protobuf.GwMessages.MsgG2cSendMessage;
import com.valneno.protobuf.GwMessages.MsgG2cStateChange;
import com.valneno.protobuf.GwMessages.StateProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class IMQSubscriptionManager implements SubscriptionManager, IMQPacketHandler {
	static final String TAG = "IMQ.SubscriptionManager";
	
	/**
	 * Between calls, every queue in the map has at least one MountSubscription, and its key equals
	 * QueueInfo.name.
	 */
	Map<String, QueueInfo> queues;
	/**
	 * Created with this manager as its handler, so decoded gateway messages arrive in the
	 * on-methods below.
	 */
	IMQPacketRouter router;
	
	public IMQSubscriptionManager() {
		queues = new HashMap<String, QueueInfo>();
		router = new IMQPacketRouter(this);
	}
	
	/**
	 * Gets or creates the queue and the mount, then registers a new MountSubscription. Only the
	 * first subscription to a queue sends a gateway subscribe; later ones for that queue, on any
	 * mount, reuse it.
	 */
	@Override
	public synchronized MountSubscription subscribe(String queue,
			String mount, PacketNotify notify) {
		QueueInfo qi = getQueueAndSubscribe(queue);
		MountInfo mi = getMount(qi, mount);
		
		MountSubscription ms = new MountSubscription(this, queue, mount, notify);
		mi.addSubscription(ms);
		
		return ms;
	}
	
	/**
	 * Get-or-create, also used by the message and state callbacks, so a mount nobody subscribed to
	 * can get an entry with no subscriptions.
	 */
	private MountInfo getMount(QueueInfo qi, String mount) {
		MountInfo mi = qi.mounts.get(mount);
		if (mi != null) {
			return mi;
		}
		MountInfo created = new MountInfo(mount);
		qi.mounts.put(mount, created);
		return created;
	}

	private QueueInfo getQueueAndSubscribe(String queue) {
		QueueInfo qi = queues.get(queue);
		if (qi != null) {
			return qi;
		}
		QueueInfo created = new QueueInfo(queue);
		// The queue is put in the map before the subscribe is sent, so getAllQueues lists it even
		// when the send is dropped because no connection exists yet.
		queues.put(queue, created);
		
		MsgC2gSubscribe sub = MsgC2gSubscribe.newBuilder().addQueues(queue).build();
		router.sendSubscribe(sub);
		return created;
	}

	@Override
	public void setCredentials(String host, int port,
			String userId, String cookie, String token) throws Exception {
		// Starts the router's connection; a second call throws from connect().
		router.connect(host, port, userId, cookie, token);
	}

	/**
	 * Who is in the queue (only what IMQ tells us). The live list is returned; callers must not modify it.
	 */
	public List<String> queueSubscribersReadOnly(String queue) {
		QueueInfo qi = queues.get(queue);
		return qi == null ? null : qi.subscribers;
	}
	
	/**
	 * Removes the subscription. When no mount of that queue has any subscription left, it drops
	 * the queue with all its mounts and cached values and unsubscribes at the gateway; an unknown
	 * queue or mount is a no-op.
	 */
	public synchronized void unsubscribe(MountSubscription mountSubscription) {
		QueueInfo qi = queues.get(mountSubscription.queue);
		if (qi != null) {
			MountInfo mi = qi.mounts.get(mountSubscription.mount);
			if (mi != null) {
				mi.removeSubscription(mountSubscription);
				if (!hasQueueSubscriptions(qi)) {
					stopSubscribingToQueue(qi);
				}
			}
		}
	}

	private boolean hasQueueSubscriptions(QueueInfo qi) {
		for (MountInfo mi : qi.mounts.values()) {
			if (mi.subscriptions.size() > 0) {
				return true;
			}
		}
		return false;
	}

	private void stopSubscribingToQueue(QueueInfo qi) {
		queues.remove(qi.name);
		
		MsgC2gUnsubscribe msg = MsgC2gUnsubscribe.newBuilder().addQueues(qi.name).build();
		router.sendUnsubscribe(msg);
	}
	
	/**
	 * Returns null when the queue, the mount or the key is unknown.
	 */
	public synchronized String getKeyValue(String queue, String mount, String key) {
		QueueInfo qi = queues.get(queue);
		if (qi != null) {
			MountInfo mi = qi.mounts.get(mount);
			if (mi != null) {
				return mi.values.get(key);
			}
		}
		return null;
	}

	/**
	 * Adds an empty mount entry for a known queue; for an unknown queue it only logs a warning.
	 */
	@Override
	public synchronized void onMsgG2cCreateMount(MsgG2cCreateMount msg) {
        Log.v(TAG, "onMsgG2cCreateMount()");
		QueueInfo qi = queues.get(msg.getQueue());
		if (qi == null) {
			Log.w(TAG, "Invalid protocol state: Got create mount " + msg.getMount() + " for queue " + msg.getQueue() + " which doesn't exist.");
		} else {
			getMount(qi, msg.getMount());
		}
	}

	@Override
	public synchronized void onMsgG2cJoinedQueue(MsgG2cJoinedQueue msg) {
        Log.v(TAG, "onMsgG2cJoinedQueue(" + msg.getQueue() + ", " + msg.getUserId() + ")");
		QueueInfo qi = queues.get(msg.getQueue());
		if (qi == null) {
			Log.w(TAG, "Invalid protocol state: Got join queue " + msg.getQueue() + " that doesn't exist.");
		} else {
			// Keeps a user id from appearing twice when a join is repeated.
			if (!qi.subscribers.contains(msg.getUserId())) {
				qi.subscribers.add(msg.getUserId());
			}
			// A join only moves the sequence forward: with qi.sequence at 7, a join carrying 5
			// leaves 7 and one carrying 9 sets 9. The leave, message and state callbacks overwrite
			// it unconditionally.
			if (msg.getSequence() > qi.sequence) {
				Log.i(TAG, "Re-conneted to queue after losing state; sequence " + msg.getSequence() + " after " + qi.sequence);
				qi.sequence = msg.getSequence();
			}
			
			// A join applies to the whole queue, so every mount subscription is told.
			for (MountInfo mi : qi.mounts.values()) {
				for (MountSubscription ms : mi.subscriptions) {
					ms.addChangedUser(msg.getUserId(), true);
				}
			}
		}
	}

	@Override
	public synchronized void onMsgG2cLeftQueue(MsgG2cLeftQueue msg) {
        Log.v(TAG, "onMsgG2cLeftQueue(" + msg.getQueue() + ", " + msg.getUserId() + ")");
		QueueInfo qi = queues.get(msg.getQueue());
		if (qi == null) {
			Log.w(TAG, "Invalid protocol state: Got leave queue " + msg.getQueue() + " that doesn't exist.");
		} else {
			// Removes the first matching id; a user not in the list leaves it unchanged, but
			// subscriptions are still told of the leave.
			qi.subscribers.remove(msg.getUserId());
			qi.sequence = msg.getSequence();
			
			for (MountInfo mi : qi.mounts.values()) {
				for (MountSubscription ms : mi.subscriptions) {
					ms.addChangedUser(msg.getUserId(), false);
				}
			}
		}
	}
	
	@Override
	public synchronized void onMsgG2cSendMessage(MsgG2cSendMessage msg) {
        Log.v(TAG, "onMsgG2cSendMessage(" + msg.getQueue() + ", " + msg.getMount() + ", " + msg.getMessage().toStringUtf8() + ")");
		QueueInfo qi = queues.get(msg.getQueue());
		if (qi == null) {
			Log.w(TAG, "Invalid protocol state: Got leave queue " + msg.getQueue() + " that doesn't exist.");
		} else {
			qi.sequence = msg.getSequence();
			
			// May create the mount. A message for a mount with no subscriptions updates the
			// sequence and reaches no one.
			MountInfo mi = getMount(qi, msg.getMount());
			for (MountSubscription ms : mi.subscriptions) {
				ms.addMessage(msg.getMessage().toStringUtf8());
			}
		}
	}

	@Override
	public synchronized void onMsgG2cStateChange(MsgG2cStateChange msg) {
        Log.v(TAG, "onmsgG2cStateChange(" + msg.getQueue() + ", " + msg.getMount() + ")");
		QueueInfo qi = queues.get(msg.getQueue());
		if (qi != null) {
			qi.sequence = msg.getSequence();
			
			MountInfo mi = getMount(qi, msg.getMount());
			for (StateProperty sp : msg.getPropertiesList()) {
				// Cached values are written before any subscription is told, so reading a reported
				// key back through getKeyValue gives the new value; a key repeated in one message
				// keeps its last value.
				mi.values.put(sp.getKeyBytes().toStringUtf8(), sp.getValue().toStringUtf8());
			}
			for (MountSubscription ms : mi.subscriptions) {
				// Each subscription gets one changed-key call per property, repeated keys
				// included.
				for (StateProperty sp : msg.getPropertiesList()) {
					ms.addChangedKey(sp.getKeyBytes().toStringUtf8());
				}
			}
		} else {
			Log.w(TAG, "Invalid protocol state: Got leave queue " + msg.getQueue() + " that doesn't exist.");
		}
	}

	@Override
	public synchronized void getAllQueues(List<String> allQueues, List<Integer> sequences) {
		// Fills both lists in the same iteration, so index i of each describes the same queue, as
		// IMQPacketRouter needs.
		for (QueueInfo qi : queues.values()) {
			allQueues.add(qi.name);
			sequences.add(qi.sequence);
		}
	}


	
	// ------------ data structures --------------------
	
	class QueueInfo {
		String name;
		/**
		 * User ids reported as joined and not yet as left.
		 */
		List<String> subscribers;
		Map<String, MountInfo> mounts;
		/**
		 * Last sequence seen for this queue, starting at 0, and sent to the gateway in
		 * open-floodgates after sign-in.
		 */
		int sequence;
		
		QueueInfo(String name) {
			subscribers = new ArrayList<String>();
			mounts = new HashMap<String, MountInfo>();
			this.name = name;
			sequence = 0;
		}
	}
	
	class MountInfo {
		String name;
		/**
		 * Latest value per key from state changes, read by getKeyValue.
		 */
		Map<String, String> values;
		List<MountSubscription> subscriptions;
		
		MountInfo(String name) {
			values = new HashMap<String, String>();
			subscriptions = new LinkedList<MountSubscription>();
			this.name = name;
		}

		public void addSubscription(MountSubscription ms) {
			subscriptions.add(ms);
		}

		public void removeSubscription(MountSubscription mountSubscription) {
			// Removes by equals; a subscription not in the list leaves it unchanged.
			subscriptions.remove(mountSubscription);
		}
	}
}
