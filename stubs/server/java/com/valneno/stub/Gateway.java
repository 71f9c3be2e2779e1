// Part of the stand-in for the network's servers: the real-time gateway (the far end of com.valneno.client.imq).
// TLS on the address imq.avatarchat.example stands for, port 443; every frame is field 1 the frame type and field 2
// the payload (a GwMessages message), as IMQPacketRouter frames them. Queues, mounts and their state live in memory.
package com.valneno.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.MessageLite;
import com.valneno.protobuf.GwMessages.MsgC2gChallengeResponse;
import com.valneno.protobuf.GwMessages.MsgC2gConnect;
import com.valneno.protobuf.GwMessages.MsgC2gOpenFloodgates;
import com.valneno.protobuf.GwMessages.MsgC2gSendMessage;
import com.valneno.protobuf.GwMessages.MsgC2gStateChange;
import com.valneno.protobuf.GwMessages.MsgC2gSubscribe;
import com.valneno.protobuf.GwMessages.MsgC2gUnsubscribe;
import com.valneno.protobuf.GwMessages.MsgG2cChallenge;
import com.valneno.protobuf.GwMessages.MsgG2cConnectionClosed;
import com.valneno.protobuf.GwMessages.MsgG2cCreateMount;
import com.valneno.protobuf.GwMessages.MsgG2cJoinedQueue;
import com.valneno.protobuf.GwMessages.MsgG2cLeftQueue;
import com.valneno.protobuf.GwMessages.MsgG2cPong;
import com.valneno.protobuf.GwMessages.MsgG2cResult;
import com.valneno.protobuf.GwMessages.MsgG2cSendMessage;
import com.valneno.protobuf.GwMessages.MsgG2cStateChange;
import com.valneno.protobuf.GwMessages.QueueState;
import com.valneno.protobuf.GwMessages.StateProperty;

final class Gateway {
    // Frame types, as IMQPacketRouter sends and receives them.
    static final int PING = 1301, CONNECT = 1302, CHALLENGE_RESPONSE = 1303, SEND_MESSAGE = 1304, STATE_CHANGE = 1305,
            OPEN_FLOODGATES = 1306, UNSUBSCRIBE = 1307, SUICIDE = 1308, SUBSCRIBE = 1309;
    static final int PONG = 3101, RESULT = 3102, CHALLENGE = 3103, G2C_SEND_MESSAGE = 3104, G2C_STATE_CHANGE = 3105,
            JOINED_QUEUE = 3106, LEFT_QUEUE = 3107, CREATE_MOUNT = 3108, CONNECTION_CLOSED = 3109;

    private static final SecureRandom RANDOM = new SecureRandom();
    /** Queues by name; all gateway state is guarded by Gateway.class. */
    private static final Map<String, Queue> QUEUES = new HashMap<>();

    private static final class Queue {
        int sequence;
        final List<Conn> members = new ArrayList<>();
        /** Mount name -> its state (key -> value). */
        final Map<String, Map<String, ByteString>> mounts = new LinkedHashMap<>();
    }

    private Gateway() {
    }

    static void register() throws IOException {
        ServerSocket server = StubServer.sslContext().getServerSocketFactory()
                .createServerSocket(443, 50, StubServer.address("imq.avatarchat.example"));
        daemon(() -> {
            try {
                while (true) {
                    Conn c = new Conn(server.accept());
                    daemon(c::run);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "stub-gateway");
        t.setDaemon(true);
        t.start();
    }

    /** One client connection. */
    private static final class Conn {
        final Socket socket;
        String userId;
        byte[] cookie;
        byte[] challenge;
        boolean signedIn;
        /** Queue traffic reaches the connection only after MsgC2gOpenFloodgates. */
        boolean open;

        Conn(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try (Socket s = socket) {
                CodedInputStream in = CodedInputStream.newInstance(s.getInputStream());
                int type = 0;
                for (int tag; (tag = in.readTag()) != 0;) {
                    if (tag == (1 << 3)) {
                        type = (int) in.readInt64();
                    } else if (tag == (2 << 3 | 2)) {
                        ByteString payload = in.readBytes();
                        in.resetSizeCounter();
                        synchronized (Gateway.class) {
                            if (!handle(type, payload))
                                break;
                        }
                    } else {
                        in.skipField(tag);
                    }
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                synchronized (Gateway.class) {
                    for (Map.Entry<String, Queue> q : QUEUES.entrySet())
                        leave(q.getKey(), q.getValue());
                }
            }
        }

        /** Returns false when the connection is to be closed. */
        boolean handle(int type, ByteString p) throws IOException {
            switch (type) {
            case PING:
                send(PONG, MsgG2cPong.getDefaultInstance());
                return true;
            case CONNECT:
                MsgC2gConnect connect = MsgC2gConnect.parseFrom(p);
                userId = connect.getUserId();
                cookie = connect.getCookie().toByteArray();
                challenge = new byte[16];
                RANDOM.nextBytes(challenge);
                send(CHALLENGE, MsgG2cChallenge.newBuilder().setChallenge(ByteString.copyFrom(challenge)).build());
                return true;
            case CHALLENGE_RESPONSE:
                MsgC2gChallengeResponse r = MsgC2gChallengeResponse.parseFrom(p);
                if (!signIn(r.getResponse().toByteArray())) {
                    send(CONNECTION_CLOSED, MsgG2cConnectionClosed.getDefaultInstance());
                    return false;
                }
                signedIn = true;
                send(RESULT, MsgG2cResult.newBuilder().setOpId(r.getOpId()).build());
                return true;
            case SUICIDE:
                return false;
            }
            if (!signedIn)
                return true;
            switch (type) {
            case SUBSCRIBE:
                for (String name : MsgC2gSubscribe.parseFrom(p).getQueuesList())
                    join(name, QUEUES.computeIfAbsent(name, n -> new Queue()));
                break;
            case UNSUBSCRIBE:
                for (String name : MsgC2gUnsubscribe.parseFrom(p).getQueuesList())
                    if (QUEUES.containsKey(name))
                        leave(name, QUEUES.get(name));
                break;
            case OPEN_FLOODGATES:
                open = true;
                for (QueueState st : MsgC2gOpenFloodgates.parseFrom(p).getStateList()) {
                    Queue q = QUEUES.get(st.getQueue());
                    if (q != null && q.members.contains(this) && st.getGotSequence() < q.sequence)
                        replay(st.getQueue(), q);
                }
                break;
            case SEND_MESSAGE:
                MsgC2gSendMessage m = MsgC2gSendMessage.parseFrom(p);
                Queue mq = member(m.getQueue());
                if (mq != null) {
                    mount(m.getQueue(), mq, m.getMount());
                    broadcast(mq, G2C_SEND_MESSAGE, MsgG2cSendMessage.newBuilder().setQueue(m.getQueue())
                            .setMount(m.getMount()).setUserId(userId).setMessage(m.getMessage())
                            .setSequence(++mq.sequence).build());
                }
                break;
            case STATE_CHANGE:
                MsgC2gStateChange sc = MsgC2gStateChange.parseFrom(p);
                Queue sq = member(sc.getQueue());
                if (sq != null) {
                    Map<String, ByteString> state = mount(sc.getQueue(), sq, sc.getMount());
                    for (StateProperty sp : sc.getPropertiesList())
                        state.put(sp.getKey(), sp.getValue());
                    broadcast(sq, G2C_STATE_CHANGE, MsgG2cStateChange.newBuilder().setQueue(sc.getQueue())
                            .setMount(sc.getMount()).setUserId(userId).addAllProperties(sc.getPropertiesList())
                            .setSequence(++sq.sequence).build());
                }
                break;
            default:
                break;
            }
            return true;
        }

        /** Whether the response is MD5(challenge + the user's token) and the cookie is the one sign-in gave. */
        private boolean signIn(byte[] response) {
            if (challenge == null)
                return false;
            try {
                int id = Integer.parseInt(userId);
                JSONObject u = Store.user(id);
                if (u == null || !UserApi.imqCookie(id).equals(new String(cookie, StandardCharsets.UTF_8)))
                    return false;
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(challenge);
                md5.update(u.optString("imq_token").getBytes(StandardCharsets.UTF_8));
                return MessageDigest.isEqual(md5.digest(), response);
            } catch (Exception e) {
                return false;
            }
        }

        /** The queue if this connection is in it, else null. */
        private Queue member(String name) {
            Queue q = QUEUES.get(name);
            return q != null && q.members.contains(this) ? q : null;
        }

        private void join(String name, Queue q) {
            if (q.members.contains(this))
                return;
            q.members.add(this);
            q.sequence++;
            for (Conn c : q.members)
                if (c != this && c.open)
                    c.send(JOINED_QUEUE, joined(name, q, userId));
            if (open)
                replay(name, q);
        }

        private void leave(String name, Queue q) {
            if (!q.members.remove(this))
                return;
            broadcast(q, LEFT_QUEUE, MsgG2cLeftQueue.newBuilder().setQueue(name).setUserId(userId)
                    .setSequence(++q.sequence).build());
        }

        /** Tells this connection who is in the queue, its mounts and their state. */
        private void replay(String name, Queue q) {
            for (Conn c : q.members)
                send(JOINED_QUEUE, joined(name, q, c.userId));
            for (Map.Entry<String, Map<String, ByteString>> m : q.mounts.entrySet()) {
                send(CREATE_MOUNT, MsgG2cCreateMount.newBuilder().setQueue(name).setMount(m.getKey()).build());
                MsgG2cStateChange.Builder b = MsgG2cStateChange.newBuilder().setQueue(name).setMount(m.getKey())
                        .setSequence(q.sequence);
                for (Map.Entry<String, ByteString> v : m.getValue().entrySet())
                    b.addProperties(StateProperty.newBuilder().setKey(v.getKey()).setValue(v.getValue()));
                if (b.getPropertiesCount() > 0)
                    send(G2C_STATE_CHANGE, b.build());
            }
        }

        private static MsgG2cJoinedQueue joined(String name, Queue q, String user) {
            return MsgG2cJoinedQueue.newBuilder().setQueue(name).setUserId(user).setSequence(q.sequence).build();
        }

        /** The mount's state, made (and announced to the queue) on first use. */
        private static Map<String, ByteString> mount(String name, Queue q, String mount) {
            Map<String, ByteString> state = q.mounts.get(mount);
            if (state == null) {
                state = new LinkedHashMap<>();
                q.mounts.put(mount, state);
                broadcast(q, CREATE_MOUNT, MsgG2cCreateMount.newBuilder().setQueue(name).setMount(mount).build());
            }
            return state;
        }

        private static void broadcast(Queue q, int type, MessageLite msg) {
            for (Conn c : q.members)
                if (c.open)
                    c.send(type, msg);
        }

        /** Writes one frame; a connection that fails to take it is closed (its reader then cleans up). */
        void send(int type, MessageLite msg) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                CodedOutputStream out = CodedOutputStream.newInstance(bytes);
                out.writeInt64(1, type);
                out.writeBytes(2, msg.toByteString());
                out.flush();
                socket.getOutputStream().write(bytes.toByteArray());
                socket.getOutputStream().flush();
            } catch (IOException e) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }
        }
    }
}
