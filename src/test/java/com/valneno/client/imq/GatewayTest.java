/*
 * Tests the message-gateway client in two ways. The first tests sign in through the sign-in screen
 * and read the gateway client, host, cookie and token out of ServerManager by reflection. They
 * then subscribe to a mount and wait on the events a Notes collector records, each test using its
 * own queue name. The rest build gateway frames by hand as protobuf bytes and feed them straight
 * to the client's router through a byte buffer. With no connection at all, they check how split
 * frames and out-of-order sequence numbers are handled.
 */
package com.valneno.client.imq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.MessageLite;
import com.valneno.imvu2go.IMVUActivityLogin;
import com.valneno.imvu2go.ServerManager;
import com.valneno.imvu2go.TestSupport;
import com.valneno.protobuf.GwMessages.MsgG2cJoinedQueue;
import com.valneno.protobuf.GwMessages.MsgG2cLeftQueue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The gateway client as ServerManager joins it after sign-in, against the gateway stand-in (carol 3, dave 4). */
@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
    /** What a mount subscription is told, polled the way PacketSource offers it. */
    static final class Notes implements PacketNotify {
        /**
         * A copy-on-write list, because the client adds events from its own threads while the test
         * thread polls contains().
         */
        final List<String> seen = new CopyOnWriteArrayList<>();

        @Override
        public void onPacket(String queue, String mount, PacketSource source) {
            // Drains every pending message and then every changed key, recording each key as
            // key=value with its current value.
            for (String m; (m = source.getNextMessage()) != null;)
                seen.add("message " + m);
            for (String k; (k = source.getNextChangedKey()) != null;)
                seen.add(k + "=" + source.getValueOf(k));
        }

        @Override
        public void onUserChange(String queue, String mount, String userId, boolean here) {
            // Recorded as "join <id>" or "leave <id>", the exact strings the tests wait for.
            seen.add((here ? "join " : "leave ") + userId);
        }

        @Override
        public void onSyncReset(String queue, String mount) {
        }

        /**
         * Returns once the event is recorded, otherwise keeps waiting through TestSupport.await.
         */
        void await(String event) {
            TestSupport.await(event, () -> seen.contains(event));
        }
    }

    final Notes carolSees = new Notes();
    final Notes daveSees = new Notes();

    /** Signs in through the sign-in screen; returns the ServerManager once it has made the gateway client. */
    static ServerManager signIn(String name) {
        // Each seed user's password is the name followed by "pw".
        IMVUActivityLogin login = TestSupport.typeSignIn(name, name + "pw");
        ServerManager manager = ServerManager.getInstance(login);
        // The wait ends once ServerManager has created its gateway client; the private field is
        // read again on each poll.
        TestSupport.await("the gateway client of " + name, () -> field(manager, "m_imqClient"));
        return manager;
    }

    static Object field(ServerManager manager, String name) {
        try {
            // Reads a private ServerManager field by name; a missing field fails the test with an
            // AssertionError.
            Field f = ServerManager.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(manager);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static IMQSubscriptionManager client(String name) {
        // Signs the user in again on each call and returns that sign-in's gateway client.
        return (IMQSubscriptionManager) field(signIn(name), "m_imqClient");
    }

    /** Carol, then dave, in the queue's mount "room", each seeing both in it. */
    MountSubscription[] both(String queue) throws Exception {
        // The second user subscribes only after the first has seen its own join. Both then wait
        // for user 4's join, so each side lists both users before the test goes on.
        MountSubscription carol = client("carol").subscribe(queue, "room", carolSees);
        carolSees.await("join 3");
        MountSubscription dave = client("dave").subscribe(queue, "room", daveSees);
        daveSees.await("join 4");
        carolSees.await("join 4");
        return new MountSubscription[] { carol, dave };
    }

    static boolean logged(String message) {
        return ShadowLog.getLogsForTag("IMQ.IMQClientPacketSink").stream().anyMatch(l -> l.msg.equals(message));
    }

    @Test
    public void afterSignInTheClientAnswersTheChallengeAndSubscribes() throws Exception {
        MountSubscription carol = client("carol").subscribe("gw-signin", "room", carolSees);
        // The gateway lets a connection into a queue only once its challenge response was right.
        carolSees.await("join 3");
        // Only user 3 is in this queue, so the subscriber list holds just its id.
        assertEquals(List.of("3"), carol.subscribers());
    }

    @Test
    public void anotherUsersMessageReachesTheMountAndTheSpeakerStaysListed() throws Exception {
        MountSubscription[] s = both("gw-receive");
        // Sent from index 1 by user 4; user 3's collector must see it, and the list must still
        // hold both ids.
        s[1].sendMessage("hello");
        carolSees.await("message hello");
        assertEquals(List.of("3", "4"), s[0].subscribers());
    }

    @Test
    public void aValueSetReachesTheOtherSubscriber() throws Exception {
        MountSubscription[] s = both("gw-send");
        // Set by user 3; user 4's mount must report the change and hold the value afterwards.
        s[0].setValue("mood", "sunny");
        daveSees.await("mood=sunny");
        assertEquals("sunny", s[1].getValueOf("mood"));
    }

    @Test
    public void unsubscribeTellsTheOthers() throws Exception {
        MountSubscription[] s = both("gw-leave");
        s[1].unsubscribe();
        carolSees.await("leave 4");
        assertEquals(List.of("3"), s[0].subscribers());
    }

    @Test
    public void aPingGetsAPong() throws Exception {
        // The router's own ping; the client logs "onG2cPong()" under the packet sink's tag when
        // the answer arrives, and logged() looks for that line.
        client("carol").router.ping();
        TestSupport.await("a pong", () -> logged("onG2cPong()"));
    }

    @Test
    public void aWrongChallengeResponseClosesTheConnection() throws Exception {
        ServerManager carol = signIn("carol");
        // A second client reusing the signed-in user's host and cookie with a made-up token, so
        // only the challenge response differs.
        IMQSubscriptionManager refused = new IMQSubscriptionManager();
        refused.setCredentials((String) field(carol, "m_imqHost"), 443, "3", (String) field(carol, "m_imqCookie"),
                "not-the-token");
        refused.subscribe("gw-refused", "room", carolSees);
        TestSupport.await("the gateway closing the connection", () -> logged("onConnectionClosed()"));
        // Nothing reached the collector, so no join was delivered before the close.
        assertTrue(carolSees.seen.isEmpty());
    }

    @Test
    public void aQueueSubscribedBeforeTheCredentialsIsJoinedAfterSignIn() throws Exception {
        ServerManager carol = signIn("carol");
        // Subscribed while no credentials are set; the join can only follow once setCredentials
        // supplies them.
        IMQSubscriptionManager early = new IMQSubscriptionManager();
        early.subscribe("gw-early", "room", carolSees);
        early.setCredentials((String) field(carol, "m_imqHost"), 443, "3", (String) field(carol, "m_imqCookie"),
                (String) field(carol, "m_imqToken"));
        carolSees.await("join 3");
    }

    @Test
    public void aCertificateThatDoesNotNameTheHostIsRefused() throws Exception {
        ServerManager carol = signIn("carol");
        // The gateway's own address: its certificate names the host, not the address.
        String address = InetAddress.getByName((String) field(carol, "m_imqHost")).getHostAddress();
        IMQSubscriptionManager byAddress = new IMQSubscriptionManager();
        byAddress.setCredentials(address, 443, "3", (String) field(carol, "m_imqCookie"),
                (String) field(carol, "m_imqToken"));
        byAddress.subscribe("gw-address", "room", carolSees);
        // Waits for either failure message from the connection coordinator, as long as it mentions
        // the address.
        TestSupport.await("the handshake refused", () -> ShadowLog.getLogsForTag("IMQ.SSLConnectionCoordinator")
                .stream().anyMatch(l -> l.msg.matches("(Exception in readFunc|Error in ConnectionCoordinator).*")
                        && l.msg.contains(address)));
        assertTrue(carolSees.seen.isEmpty());
        // After the refused handshake the router reports no connection.
        assertFalse(byAddress.router.isConnected());
    }

    // ---- frames fed to the router as the read thread does, without a connection ----

    static byte[] frame(int type, MessageLite msg) throws Exception {
        // Field 1 holds the type as int64 and field 2 the encoded message, the shape
        // router.onDataAvailable decodes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        out.writeInt64(1, type);
        out.writeBytes(2, msg.toByteString());
        out.flush();
        return bytes.toByteArray();
    }

    static byte[] joined(String user, int sequence) throws Exception {
        // Type 3106 is paired here with a joined-queue message for queue "q", naming the user and
        // sequence.
        return frame(3106, MsgG2cJoinedQueue.newBuilder().setQueue("q").setUserId(user).setSequence(sequence).build());
    }

    /** A client whose manager already follows queue "q". */
    static IMQSubscriptionManager following() {
        IMQSubscriptionManager m = new IMQSubscriptionManager();
        // Registers "q" directly, so the router treats frames for it as belonging to a followed
        // queue.
        m.queues.put("q", m.new QueueInfo("q"));
        return m;
    }

    /** One read: the bytes join the buffer, the router consumes what it can; returns how much. */
    static int read(IMQSubscriptionManager m, IntrusiveByteBuffer in, byte[] b, int ofs, int len) throws Exception {
        // The buffer keeps unconsumed bytes between calls. The router sees only the window from
        // start to end and reports how many bytes it used, which are then dropped from the front.
        in.write(b, ofs, len);
        int consumed = m.router.onDataAvailable(in.data, in.start, in.end - in.start);
        in.consume(consumed);
        return consumed;
    }

    static int sequence(IMQSubscriptionManager m) {
        List<String> queues = new ArrayList<>();
        List<Integer> sequences = new ArrayList<>();
        m.getAllQueues(queues, sequences);
        // Only "q" is followed, so index 0 holds its sequence.
        return sequences.get(0);
    }

    @Test
    public void aFrameSplitAcrossReadsIsDecodedOnceWhole() throws Exception {
        IMQSubscriptionManager m = following();
        byte[] first = joined("5", 1);
        byte[] second = joined("6", 2);
        byte[] both = new byte[first.length + second.length];
        System.arraycopy(first, 0, both, 0, first.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        // Starts at 4 bytes, smaller than one frame, so the writes must grow the buffer.
        IntrusiveByteBuffer in = new IntrusiveByteBuffer(4);
        // The first read gets the whole first frame plus 3 bytes of the second. The router
        // consumes exactly first.length and keeps those 3 bytes. The second read supplies the rest
        // and consumes second.length, adding user 6.
        int cut = first.length + 3;
        assertEquals(first.length, read(m, in, both, 0, cut));
        assertEquals(List.of("5"), m.queueSubscribersReadOnly("q"));
        assertEquals(second.length, read(m, in, both, cut, both.length - cut));
        assertEquals(List.of("5", "6"), m.queueSubscribersReadOnly("q"));
    }

    @Test
    public void aLateJoinNeverLowersTheQueueSequenceALeaveSetsIt() throws Exception {
        IMQSubscriptionManager m = following();
        byte[] late = joined("6", 4);
        IntrusiveByteBuffer in = new IntrusiveByteBuffer(64);
        // A join with sequence 7 comes first, then one with 4; the queue keeps 7.
        read(m, in, joined("5", 7), 0, joined("5", 7).length);
        read(m, in, late, 0, late.length);
        assertEquals(7, sequence(m));
        // A leave with sequence 8 (type 3107) moves the queue to 8.
        byte[] left = frame(3107, MsgG2cLeftQueue.newBuilder().setQueue("q").setUserId("5").setSequence(8).build());
        read(m, in, left, 0, left.length);
        assertEquals(8, sequence(m));
    }
}
