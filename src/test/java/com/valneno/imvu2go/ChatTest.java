/*
 * Tests chat, chat invites and flash messages end to end, with user 9 in the app while other seed
 * users act directly on the chat server through the XML-RPC calls made by as(). Helpers sign in,
 * wait on UI state with TestSupport.await, open the activities the screens start, and read a chat
 * log's rows as text. The tests share the static Util.m_saveData and server-side state. Those that
 * change availability, blocking or the flash message restore it in a finally block.
 */
package com.valneno.imvu2go;

import static com.valneno.imvu2go.TestSupport.await;
import static com.valneno.imvu2go.TestSupport.open;
import static com.valneno.imvu2go.TestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.valneno.imvu2go.ChatActivity.ChatLogActivity;
import com.valneno.stub.ChatApi;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.timroes.axmlrpc.Call;
import org.timroes.axmlrpc.XMLRPCClient;
import org.timroes.axmlrpc.XMLRPCServerException;

/** Chat, incoming invites and flash messages as ivy (9); jack (10), hank (8) and kurt (12) call the chat server. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Resolves an app string resource with format arguments, so expected texts follow the app's
     * own wording.
     */
    static String s(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** Signs ivy in and waits for this sign-in's friend list (its arrival clears the chat rooms). */
    static MessagesActivity ivy() {
        // Reset first so the wait below cannot be met by a friend list from an earlier sign-in.
        FriendManager.m_friendsLoaded = false;
        MessagesActivity m = TestSupport.signIn("ivy", "ivypw");
        await("ivy's friends", () -> FriendManager.m_friendsLoaded && "jack".equals(Util.m_saveData.getFriendById(10).name));
        return m;
    }

    /** chat.<method> as a seed user signed in through test.login, params {userId, pairs...}; a fault gives its text. */
    static Object as(String name, String method, Object... pairs) {
        try {
            // A fresh login on each call yields the user id and security key that sign this
            // request.
            Map<?, ?> login = (Map<?, ?>) new XMLRPCClient(new URL(ServerManager.USER_SERVER), 0)
                    .callArray("test.login", new Object[] { name, name + "pw" });
            String id = login.get("userId").toString();
            HashMap<String, Object> p = new HashMap<>();
            p.put("userId", login.get("userId"));
            // The remaining arguments are name/value pairs placed in the single struct parameter
            // next to userId.
            for (int i = 0; i < pairs.length; i += 2)
                p.put((String) pairs[i], pairs[i + 1]);
            Object[] params = { p };
            XMLRPCClient chat = new XMLRPCClient(new URL(ServerManager.CHAT_REQUEST_SERVER), 0);
            chat.setCustomHttpHeader("X-imvu-userId", id);
            // The auth header is the MD5 hex of the user id, the security key and the XML of a
            // call with the same method and parameters.
            chat.setCustomHttpHeader("X-imvu-auth",
                    Util.md5(id + login.get("securityKey") + new Call("chat." + method, params).getXML()));
            Object r = chat.callArray("chat." + method, params);
            // Arrays become lists so answers compare with equals and print their items with
            // toString.
            return r instanceof Object[] ? Arrays.asList((Object[]) r) : r;
        } catch (XMLRPCServerException e) {
            // A server fault comes back as its message text instead of failing, for tests that
            // expect a refusal.
            return e.getMessage();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A new chat of the seed user's with an invite to ivy: its room. */
    static int inviteIvy(String from) {
        // Asks the chat server for a new chat with partner 9 and returns the chatId from the
        // answer.
        return (Integer) ((Map<?, ?>) as(from, "attemptInvite", "partnerId", 9)).get("chatId");
    }

    static AlertDialog dialog(String text) {
        // Polls the newest alert dialog until it is showing with exactly this message, then
        // returns it.
        return await("a dialog saying " + text, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && text.equals(String.valueOf(shadowOf(d).getMessage())) ? d : null;
        });
    }

    /** The chat log's lines as its rows show them. */
    static String lines(ChatLogActivity log) {
        ListAdapter a = log.m_clf.getListAdapter();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < a.getCount(); i++) {
            View row = a.getView(i, null, log.m_clf.getListView());
            // A row is either a TextView itself or a layout holding R.id.chat_text.
            b.append(((TextView) (row instanceof TextView ? row : row.findViewById(R.id.chat_text))).getText()).append('\n');
        }
        return b.toString();
    }

    static void available(MessagesActivity m, String availability) {
        ServerManager.getInstance(m).setAvailability(availability);
        // Waits until the user's own friend entry reports the new availability, so it is in effect
        // before any invite is sent.
        await(availability, () -> availability.equals(ServerManager.getSelfAsFriend().availability));
    }

    static void listenForInvites(MessagesActivity m) {
        // A new listener on each call; it looks for the invite waiting on the server.
        new InviteListener().startListeningForInvites(ServerManager.getInstance(m), m);
    }

    /** Opens the chat screen for jack as the friend picker does, and the chat log it opens. */
    static ChatLogActivity inviteJack() {
        return open(ChatLogActivity.class, started(open(ChatActivity.class, new Intent().putExtra("chat", 10))));
    }

    @Test
    public void inviteAFriendThenChatReportAndLeave() {
        ivy();
        ChatActivity chats = open(ChatActivity.class, new Intent());
        ListFragment titles = (ListFragment) chats.getSupportFragmentManager().findFragmentById(R.id.titles);
        // The first row of the list is the entry for starting a new chat.
        assertEquals(s(R.string.new_chat), ((Message) titles.getListAdapter().getItem(0)).name);
        shadowOf(titles.getListView()).performItemClick(0);
        ChatLogActivity newChat = open(ChatLogActivity.class, started(chats));
        newChat.findViewById(R.id.inviteToChat).performClick();
        FriendActivity picker = open(FriendActivity.class, started(newChat));
        // Android selects the first tab when it is added; Robolectric's TabHost leaves that to the caller.
        ((TabHost) picker.findViewById(android.R.id.tabhost)).setCurrentTab(0);
        FriendActivity.FriendListFragment friends = (FriendActivity.FriendListFragment) picker.getSupportFragmentManager()
                .findFragmentByTag("friends");
        int row = 0;
        // Scans for user 10's row, since its position depends on the order of the list.
        while (friends.m_friendAdapter.getFriend(row).userId != 10)
            row++;
        shadowOf(friends.getListView()).performItemClick(row);
        // Picking the friend starts ChatActivity, which in turn starts the chat log for the
        // invite.
        ChatLogActivity log = open(ChatLogActivity.class, started(open(ChatActivity.class, started(picker))));
        assertEquals(s(R.string.waiting_for_friend), ShadowToast.getTextOfLatestToast());

        // User 10 fetches the pending invite and accepts it into the same room.
        Map<?, ?> invite = (Map<?, ?>) as("jack", "checkForInvite2");
        int room = (Integer) invite.get("chatId");
        as("jack", "acceptInvite", "inviteId", invite.get("inviteId"), "chatId", room);
        await("jack entering", () -> lines(log).contains(s(R.string.entered_chat, "jack")));
        EditText box = (EditText) log.findViewById(R.id.chat_edit_text_box);
        box.setText("hi jack");
        box.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The user's own line shows at once, before the server has it.
        assertTrue(lines(log).endsWith("hi jack\n"));
        await("ivy's line at jack's", () -> as("jack", "getNewMessages", "chatId", room, "lastMessageId", "0")
                .toString().contains("message=hi jack"));
        // A line starting with "*use" must not appear in the log, while the plain line sent after
        // it must.
        as("jack", "sendChatMessage", "chatId", room, "message", "*use 1234");
        as("jack", "sendChatMessage", "chatId", room, "message", "hi ivy");
        await("jack's line", () -> lines(log).endsWith("hi ivy\n"));
        assertFalse(lines(log).contains("*use"));

        ListAdapter a = log.m_clf.getListAdapter();
        // Reports the last row, the other user's line, and confirms; the answer shows
        // chat_flagged.
        a.getView(a.getCount() - 1, null, log.m_clf.getListView()).findViewById(R.id.abuse).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog(s(R.string.chat_flagged));

        RoboMenu menu = new RoboMenu(log);
        // The options menu is built by hand and its leave item chosen. This must start
        // ChatActivity and take user 9 out of the room's participants.
        log.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        log.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.leave));
        assertEquals(ChatActivity.class.getName(), started(log).getComponent().getClassName());
        await("ivy gone from the room", () -> as("jack", "getParticipants", "chatId", room).equals(Collections.emptyList()));
        // Ends the room on the server side.
        as("jack", "terminateChat", "chatId", room);
    }

    @Test
    public void acceptedInviteOpensTheChatAndTellsWhoLeft() {
        MessagesActivity m = ivy();
        // Default availability lets the invite reach the dialog instead of being declined unasked.
        available(m, "Default");
        int room = inviteIvy("jack");
        listenForInvites(m);
        dialog(s(R.string.wants_to_chat, "jack")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent chat = started(m);
        // The room is ended before the log opens; the log must still show entering and then
        // leaving, in that order.
        as("jack", "terminateChat", "chatId", room);
        ChatLogActivity log = open(ChatLogActivity.class, started(open(ChatActivity.class, chat)));
        String expected = s(R.string.entered_chat, "jack") + "\n" + s(R.string.left_chat, "jack") + "\n";
        await("jack entering, then leaving", () -> lines(log).equals(expected));
    }

    @Test
    public void inviteDeclinedOrUnansweredForAMinuteEndsTheChat() {
        ivy();
        ChatLogActivity log = inviteJack();
        Map<?, ?> invite = (Map<?, ?>) as("jack", "checkForInvite2");
        // A decline with no reason shows chat_rejected filled with chat_no_reason; confirming goes
        // back to ChatActivity.
        as("jack", "declineInvite", "inviteId", invite.get("inviteId"), "chatId", invite.get("chatId"));
        dialog(s(R.string.chat_rejected, "jack", s(R.string.chat_no_reason))).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(ChatActivity.class.getName(), started(log).getComponent().getClassName());

        log = inviteJack();
        invite = (Map<?, ?>) as("jack", "checkForInvite2");
        ChatActivity.ChatLogFragment.m_startWaitingForChat -= 60000; // the wait began a minute ago
        dialog(s(R.string.chat_timed_out)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(ChatActivity.class.getName(), started(log).getComponent().getClassName());
        // After the timeout, a late accept gets a fault whose text ends in "[35]".
        assertTrue(as("jack", "acceptInvite", "inviteId", invite.get("inviteId"), "chatId", invite.get("chatId"))
                .toString().endsWith("[35]"));
    }

    @Test
    public void invitesDeclinedUnaskedForABlockedSenderOrByAvailability() {
        MessagesActivity m = ivy();
        // User 8 is blocked locally; the finally block undoes this.
        Util.m_saveData.setFriendBlocked(8, true);
        await("hank blocked", () -> Util.m_saveData.getFriendById(8).isBlocked);
        try {
            // Each row holds an availability, the inviting user, and the reason resource sent
            // back, or 0 when the invite should be asked about.
            Object[][] cases = { { "Default", "hank", R.string.invite_decline_blocked },
                    { "Away", "jack", R.string.invite_decline_away },
                    { "DoNotDisturb", "jack", R.string.invite_decline_do_not_disturb },
                    { "Creating", "jack", R.string.invite_decline_creating },
                    { "TeensOnly", "jack", R.string.invite_decline_teens_only },
                    { "BuddiesOnly", "kurt", R.string.invite_decline_friends_only },
                    { "BuddiesOnly", "jack", 0 }, { "AdultsOnly", "jack", 0 } };
            for (Object[] c : cases) {
                available(m, (String) c[0]);
                String from = (String) c[1];
                int room = inviteIvy(from);
                listenForInvites(m);
                // For a 0 row the invite dialog appears and the test declines it by hand.
                if (c[2].equals(0))
                    dialog(s(R.string.wants_to_chat, from)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
                // An asked invite answers "decline"; an unasked one answers a map whose reason is
                // the resource id as text. For example, Away with user 10 gives
                // invite_decline_away's id.
                Object expected = c[2].equals(0) ? "decline" : Collections.singletonMap("reason", c[2].toString());
                assertEquals(c[0] + " " + from, expected, await("an answer",
                        () -> ((Map<?, ?>) as(from, "attemptInvite", "chatId", room, "partnerId", 9)).get("response")));
            }
        } finally {
            Util.m_saveData.setFriendBlocked(8, false);
            available(m, "Default");
        }
    }

    @Test
    public void roomUnknownToTheServerIsClosed() {
        ivy();
        // A room id the server never issued, set up to look negotiated with partner 10.
        ChatRoom gone = Util.m_saveData.getChatRoom(Integer.MAX_VALUE);
        gone.partnerId = 10;
        gone.negotiated = true;
        // Opened at index 1 for that room; the server does not know the room, so the log shows
        // chat_closed.
        ChatLogActivity log = open(ChatLogActivity.class, new Intent().putExtra("index", 1).putExtra("roomId", gone.roomId));
        dialog(s(R.string.chat_closed)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 2; i++) // closed on the roster's answer, and on the leave watcher's after the alert
            assertEquals(ChatActivity.class.getName(), started(log).getComponent().getClassName());
        // The log also closes itself.
        assertTrue(log.isFinishing());
    }

    @Test
    public void signingInAgainForgetsThePartnersRooms() {
        ivy();
        // A room with partner 10 is saved before signing in again.
        ChatRoom old = Util.m_saveData.getChatRoom(Integer.MAX_VALUE - 1);
        old.partnerId = 10;
        Util.m_saveData.setPartnerRoom(old);
        ivy();
        // After the second sign-in no room with partner 10 is left.
        assertNull(Util.m_saveData.getChatRoomByUser(10));
    }

    /** The flash listeners' threads; interrupted, each checks at once, and those of earlier sign-ins then stop. */
    static int flashListeners(boolean interrupt) {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getEnclosingClass() == FlashMsgListener.class) {
                n++;
                if (interrupt)
                    t.interrupt();
            }
        return n;
    }

    @Test
    public void flashMessageShownOnceAndOpens() throws Exception {
        MessagesActivity m = TestSupport.signIn("ivy", "ivypw");
        // Interrupting wakes every listener and the older ones stop, so the wait ends with only
        // this sign-in's listener.
        flashListeners(true);
        await("only this sign-in's flash listener", () -> flashListeners(false) == 1);
        ChatApi.publishFlashMessage("Spring sale", "http://www.avatarchat.example/sale");
        try {
            AlertDialog d = dialog("Spring sale");
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Confirming opens the message's link as an ACTION_VIEW intent.
            Intent view = started(m);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("http://www.avatarchat.example/sale", view.getDataString());
            // Interrupted again, the listener checks at once and logs that the message is old
            // instead of showing it again.
            flashListeners(true);
            await("the check again", () -> ShadowLog.getLogsForTag(FlashMsgListener.TAG).stream()
                    .anyMatch(l -> l.msg.endsWith(" is old.")));
            // Runs whatever was posted to the main thread, then checks that no newer dialog
            // replaced the first.
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            // Cleared so later sign-ins find no flash message.
            ChatApi.publishFlashMessage(null, null);
        }
    }

    @Test
    public void flashMessageLeftWithBackLetsTheNextOneShow() throws Exception {
        TestSupport.signIn("ivy", "ivypw");
        flashListeners(true);
        await("only this sign-in's flash listener", () -> flashListeners(false) == 1);
        try {
            ChatApi.publishFlashMessage("Summer sale", "http://www.avatarchat.example/summer");
            // The interrupt makes the listener check now, which shows the dialog.
            flashListeners(true);
            // Leaving with back must still let a different message show on the next check.
            dialog("Summer sale").onBackPressed();
            ChatApi.publishFlashMessage("Autumn sale", "http://www.avatarchat.example/autumn");
            flashListeners(true);
            dialog("Autumn sale");
        } finally {
            ChatApi.publishFlashMessage(null, null);
        }
    }
}
