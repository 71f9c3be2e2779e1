/*
 * Robolectric tests drive the messaging screens from end to end: inbox paging and its cache,
 * reading a message (profile, reply, delete, flag, block), composing with friend completion,
 * drafts, and attaching, wrapping, dating and paying for gifts. Each test signs in through
 * TestSupport and works views and option menus directly. It waits with await for asynchronous
 * server work, then checks both the screen and a parsed JSON copy of the server's state. The
 * helpers read static state in MessagesActivity (its message adapter and attached gift) and in
 * ServerManager, so they see whatever the latest sign-in loaded. The dialog helpers act on the
 * latest alert dialog, so each must come after the action that opened it.
 */
package com.valneno.imvu2go;

import static com.valneno.imvu2go.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valneno.imvu2go.MessagesActivity.MessageEditActivity;
import com.valneno.imvu2go.MessagesActivity.MessageViewActivity;
import com.valneno.imvu2go.MessagesActivity.TitlesFragment;
import com.valneno.stub.Store;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * Builds a fresh menu and lets the activity inflate its options panel into it. It then hands
     * the item with that id to onMenuItemSelected, so the activity's own menu handling runs as if
     * the item were tapped.
     */
    static void menu(Activity a, int id) {
        RoboMenu m = new RoboMenu(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
        MenuItem item = m.findItem(id);
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    /**
     * Reads the adapter held statically by MessagesActivity, so it reflects whichever inbox was
     * loaded last.
     */
    static Message row(int i) {
        return MessagesActivity.m_messageAdapter.getMessage(i);
    }

    static int count() {
        return MessagesActivity.m_messageAdapter.getCount();
    }

    /**
     * Builds the row's view fresh from the adapter and passes it, with its position and id 0, to
     * the list's click listener, so no layout pass is needed.
     */
    static void click(ListView l, int i) {
        l.performItemClick(l.getAdapter().getView(i, null, l), i, 0);
    }

    /**
     * Presses the positive button of the most recent alert dialog. It then runs queued main-looper
     * tasks, so that work posted by the click handler has finished before the caller asserts.
     */
    static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The row whose text starts so, or null. */
    static Integer row(String start) {
        // Skips the trailing "more" row, which stands for the next page rather than a message, and
        // returns the first match in list order.
        for (int i = 0; i < count(); i++)
            if (!row(i).more && row(i).message.startsWith(start))
                return i;
        return null;
    }

    /** A copy of the server stand-in's state (its org.json lives in another class loader). */
    static JSONObject server() {
        try {
            synchronized (Store.lock()) {
                // Serialising inside the lock gives one consistent snapshot, and the parsed copy
                // doesn't change when the server state changes later.
                return new JSONObject(Store.class.getMethod("root").invoke(null).toString());
            }
        } catch (Exception e) {
            // Any reflection or parse failure fails the test instead of yielding a partial result.
            throw new AssertionError(e);
        }
    }

    static JSONObject stored(String start) throws Exception {
        // Returns the first stored message whose text starts with the prefix, or null; the block
        // test relies on that null to show a message was never stored.
        JSONArray all = server().getJSONArray("messages");
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getString("text").startsWith(start))
                return all.getJSONObject(i);
        return null;
    }

    static int ginaCredits() throws Exception {
        // Reads a fresh snapshot on each call, taking the same user entry that the block test
        // reads as gina's, so two calls can bracket a payment.
        return server().getJSONArray("users").getJSONObject(6).getInt("wealth_credits");
    }

    static String alert() {
        // Gives the text of the latest alert, where the composer reports why it refused to send.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Signs gina in and opens an empty composer. */
    static ActivityController<MessageEditActivity> composer() {
        TestSupport.signIn("gina", "ginapw");
        // setup runs create, start and resume. The empty intent presets no recipient, though a
        // saved draft can still be restored into it, as the draft test shows.
        return Robolectric.buildActivity(MessageEditActivity.class, new Intent()).setup();
    }

    /** Types a name into the recipient field and leaves it, once gina's friends are loaded. */
    static void address(Activity e, String typed) {
        // Waits until a friend search for hank succeeds, so the recipient check has gina's friends
        // to match against; an unmatched name such as "nobody" is shown as a bad address.
        await("gina's friends", () -> Util.m_saveData.getFriendsLike("hank").length > 0);
        AutoCompleteTextView to = e.findViewById(R.id.email_new_to);
        to.setText(typed);
        // Runs the field's validator, which turns a matched name into a recipient chip.
        to.performValidation();
    }

    static String chip(Activity e) {
        // Finds the name label inside the first child of the recipients container; it throws if no
        // chip was added.
        return ((TextView) ((ViewGroup) e.findViewById(R.id.message_emails)).getChildAt(0).findViewById(R.id.name))
                .getText().toString();
    }

    /** The gift list that the composer's add or change opened, loaded. */
    static ListView gifts(ActivityController<MessageEditActivity> c) {
        // The composer started the gift list with the recipient's id as friendID, and hank's id is
        // 8, the same id the reply test sees. The helper then opens that intent and waits for all
        // five gifts.
        Intent i = TestSupport.started(c.get());
        assertEquals(8, i.getIntExtra("friendID", 0));
        ListView list = TestSupport.open(GiftActivity.class, i).findViewById(android.R.id.list);
        await("the gift list", () -> list.getAdapter().getCount() == 5);
        return list;
    }

    /** Back in the composer after a gift was picked: the wrap is asked for. */
    static void wrap(ActivityController<MessageEditActivity> c, int which) {
        // Pausing and resuming the composer acts out the return from the gift list; the wrap
        // dialog is up after the resume, and which picks its row.
        c.pause().resume();
        click(ShadowAlertDialog.getLatestAlertDialog().getListView(), which);
    }

    static int colour(ListView l, int row) {
        // Each wrap row is an ImageView. The helper waits until its bitmap no longer comes from
        // the face placeholder, then samples the top-left pixel as the wrap's colour.
        ImageView v = (ImageView) l.getAdapter().getView(row, null, l);
        await("wrap " + row + "'s picture", () -> v.getDrawable() instanceof BitmapDrawable
                && shadowOf(((BitmapDrawable) v.getDrawable()).getBitmap()).getCreatedFromResId() != R.drawable.face);
        return ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(0, 0);
    }

    /** Opens the message whose text starts so from the signed-in user's inbox. */
    static MessageViewActivity open(MessagesActivity a, String start) {
        // await yields the row index once the message has been loaded.
        int i = await("the message " + start, () -> row(start));
        click(((TitlesFragment) a.getSupportFragmentManager().findFragmentById(R.id.titles)).getListView(), i);
        // The click starts the message view; opening the intent it started gives that activity.
        return TestSupport.open(MessageViewActivity.class, TestSupport.started(a));
    }

    @Test
    public void inboxPagesNewestFirstAndIsCached() {
        MessagesActivity a = TestSupport.signIn("alice", "alicepw");
        TitlesFragment t = (TitlesFragment) a.getSupportFragmentManager().findFragmentById(R.id.titles);
        // The first page is ten messages plus the "more" row at index 10, making 11.
        await("first page and the more row", () -> count() == 11);
        assertEquals("dave", row(0).name);
        assertTrue(row(0).message.startsWith("Newest"));
        assertTrue(row(10).more);
        // Tapping "more" loads the second page in place of that row. Here it holds one message,
        // giving 12 rows and no further "more" row.
        click(t.getListView(), 10);
        await("second page", () -> count() == 12);
        assertFalse(row(11).more);
        assertEquals("Happy May Day, Alice!", row(11).message);
        // The cache holds both pages, in the same order as the list.
        List<Message> cached = t.loadMessages();
        assertEquals(12, cached.size());
        assertEquals("Happy May Day, Alice!", cached.get(11).message);
        // A refresh drops back to just the first page, so the count returns to 11.
        menu(a, R.id.refresh);
        await("first page again", () -> count() == 11);
    }

    @Test
    public void readOpensProfileRepliesAndDeletes() {
        MessagesActivity a = TestSupport.signIn("gina", "ginapw");
        MessageViewActivity v = open(a, "Old note");
        assertEquals("hank", text(v, R.id.name));
        assertFalse(text(v, R.id.date).isEmpty());
        // Tapping the sender's picture starts the profile screen.
        v.findViewById(R.id.thumbnail).performClick();
        assertEquals(ProfileActivity.class.getName(), TestSupport.started(v).getComponent().getClassName());
        menu(v, R.id.reply);
        // The reply intent carries the sender's name and id for the composer to preset.
        Intent reply = TestSupport.started(v);
        assertEquals("hank", reply.getStringExtra("message_recipient"));
        assertEquals(8, reply.getIntExtra("message_recipient_id", 0));
        menu(v, R.id.trash);
        yes();
        // The row leaves the local list right after confirming; the server side is awaited
        // separately.
        assertNull(row("Old note"));
        await("the message deleted on the server", () -> !server().toString().contains("Old note"));
        // deleting it again: the server no longer knows the id
        ServerManager.getInstance(v).deleteMessage(21);
        // The failed delete is reported only through the server-trouble toast.
        await("the refusal", () -> v.getString(R.string.server_trouble).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** How many observers the message list has: its list view's and each open message view's. */
    static int watchers() throws Exception {
        // Reaches by reflection into BaseAdapter's observable and counts its registered observers.
        Field adapter = BaseAdapter.class.getDeclaredField("mDataSetObservable");
        Field observers = android.database.Observable.class.getDeclaredField("mObservers");
        adapter.setAccessible(true);
        observers.setAccessible(true);
        return ((List<?>) observers.get(adapter.get(MessagesActivity.m_messageAdapter))).size();
    }

    @Test
    public void viewOfADeletedLastMessageBlocksNoOneAndLetsGoOfTheListWhenClosed() throws Exception {
        MessagesActivity a = TestSupport.signIn("gina", "ginapw");
        int last = await("the oldest message", () -> row("Are you coming"));
        // Baseline taken before any message view is open.
        int watching = watchers();
        click(((TitlesFragment) a.getSupportFragmentManager().findFragmentById(R.id.titles)).getListView(), last);
        ActivityController<MessageViewActivity> c = Robolectric.buildActivity(MessageViewActivity.class, TestSupport.started(a)).setup();
        // An open message view adds exactly one observer to the list adapter.
        assertEquals(watching + 1, watchers());
        menu(c.get(), R.id.trash);
        yes();
        // Kept so that any later alert can be told apart from this one.
        AlertDialog deleted = ShadowAlertDialog.getLatestAlertDialog();
        // back on this view from the list: its row now holds no message
        menu(c.get(), R.id.block);
        // The same dialog is still the latest, so block opened no new confirmation for the missing
        // message.
        assertSame("no block asked for", deleted, ShadowAlertDialog.getLatestAlertDialog());
        c.pause().stop().destroy();
        // Destroying the view must unregister its observer, or the list would keep the closed
        // activity alive.
        assertEquals("a closed message view stops watching the list", watching, watchers());
    }

    @Test
    public void flagAndBlockTheSender() throws Exception {
        MessageViewActivity v = open(TestSupport.signIn("gina", "ginapw"), "Free credits");
        menu(v, R.id.flag);
        yes();
        // Waits until the server's report list mentions the flagged message's id.
        await("the report", () -> server().optJSONArray("message_reports").toString().contains("\"message_id\":22"));
        menu(v, R.id.block);
        yes();
        await("the block", () -> v.getString(R.string.user_blocked).equals(ShadowToast.getTextOfLatestToast()));
        JSONObject gina = server().getJSONArray("users").getJSONObject(6);
        // A substring check on the serialised blocked list.
        assertTrue(gina.getJSONArray("blocked").toString().contains("12"));
        MessagesActivity kurt = TestSupport.signIn("kurt", "kurtpw");
        ServerManager.getInstance(kurt).sendMessage(false, new String[] { "gina" }, 7, "More free credits", null);
        // kurt still sees a normal "sent" toast; the block shows only in what the server stores.
        await("kurt's send", () -> kurt.getString(R.string.message_sent).equals(ShadowToast.getTextOfLatestToast()));
        assertNull("not delivered to gina, who blocked kurt", stored("More free credits"));
    }

    @Test
    public void composeCompletesAFriendAndSends() throws Exception {
        MessagesActivity a = TestSupport.signIn("gina", "ginapw");
        menu(a, R.id.newmessage);
        MessageEditActivity e = TestSupport.open(MessageEditActivity.class, TestSupport.started(a));
        AutoCompleteTextView to = (AutoCompleteTextView) e.findViewById(R.id.email_new_to);
        // Runs the filter again on each poll, because filtering happens asynchronously and gina's
        // friends may still be loading.
        await("hank offered for \"han\"", () -> {
            ((Filterable) to.getAdapter()).getFilter().filter("han");
            return to.getAdapter().getCount() == 1 && ((Friend) to.getAdapter().getItem(0)).name.equals("hank");
        });
        address(e, "han");
        assertEquals("hank", chip(e));
        ((EditText) e.findViewById(R.id.message)).setText("Party at eight, bring snacks");
        ((CheckBox) e.findViewById(R.id.public_message)).setChecked(true);
        menu(e, R.id.send_message);
        await("message sent", () -> e.getString(R.string.message_sent).equals(ShadowToast.getTextOfLatestToast()));
        JSONObject m = stored("Party at eight");
        assertEquals(8, m.getInt("recipient_id"));
        assertTrue(m.getBoolean("is_public"));
    }

    @Test
    public void sendNeedsAFriendAndText() {
        MessageEditActivity e = composer().get();
        menu(e, R.id.send_message);
        // With no recipient, sending shows an alert instead of contacting the server.
        assertEquals(e.getString(R.string.no_recipients), alert());
        address(e, "nobody");
        assertEquals(View.VISIBLE, e.findViewById(R.id.bad_address).getVisibility());
        // The unmatched name adds no chip.
        assertEquals(0, ((ViewGroup) e.findViewById(R.id.message_emails)).getChildCount());
        address(e, "hank");
        menu(e, R.id.send_message);
        // A recipient alone is not enough: empty text raises its own alert.
        assertEquals(e.getString(R.string.no_message), alert());
    }

    @Test
    public void draftIsRestoredAndDiscarded() {
        ActivityController<MessageEditActivity> c = composer();
        address(c.get(), "hank");
        ((EditText) c.get().findViewById(R.id.message)).setText("Half-written note");
        // Destroying the composer saves a draft, which the next composer restores: both the text
        // and the chip.
        c.pause().stop().destroy();
        c = Robolectric.buildActivity(MessageEditActivity.class, new Intent()).setup();
        assertEquals("Half-written note", text(c.get(), R.id.message));
        assertEquals("hank", chip(c.get()));
        ((ViewGroup) ((ViewGroup) c.get().findViewById(R.id.message_emails)).getChildAt(0)).getChildAt(1).performClick();
        c.pause().stop().destroy();
        MessageEditActivity e = TestSupport.open(MessageEditActivity.class, new Intent());
        // Removing the chip also updates the saved draft, so a later composer restores no
        // recipient.
        assertEquals("the removed recipient stays removed", 0,
                ((ViewGroup) e.findViewById(R.id.message_emails)).getChildCount());
        menu(e, R.id.trash);
        // Confirming trash discards the draft and clears the text.
        yes();
        assertEquals("", text(e, R.id.message));
    }

    @Test
    public void giftIsChangedWrappedDatedAndPaidFor() throws Exception {
        ActivityController<MessageEditActivity> c = composer();
        MessageEditActivity e = c.get();
        // Both the local balance and the server's balance are recorded, to compare after sending.
        long credits = ServerManager.m_wealthCredits;
        int serverCredits = ginaCredits();
        address(e, "hank");
        e.findViewById(R.id.add_gift).performClick();
        click(gifts(c), 1);
        c.pause().resume();
        AlertDialog wraps = ShadowAlertDialog.getLatestAlertDialog();
        // Back does not dismiss the wrap dialog.
        wraps.onBackPressed();
        assertTrue("a wrap must be chosen", wraps.isShowing());
        ListView rows = wraps.getListView();
        // Adjacent wraps are compared pairwise so that each wrap's picture differs from its
        // neighbour's.
        assertTrue("wraps told apart", colour(rows, 0) != colour(rows, 1) && colour(rows, 1) != colour(rows, 2));
        click(rows, 1);
        assertEquals("Teddy Bear", text(e, R.id.gift_name));
        // Change reopens the gift list; the second pick replaces the first gift and wrap.
        e.findViewById(R.id.change_gift).performClick();
        click(gifts(c), 0);
        wrap(c, 2);
        assertEquals("Red Rose", text(e, R.id.gift_name));
        // Wrap row 2 is "Gold foil", shown with its cost of 25.
        assertEquals(e.getString(R.string.giftwrap_cost, "Gold foil", 25), text(e, R.id.giftwrap));
        e.findViewById(R.id.deliver_edit).performClick();
        // The delivery chooser's list is the first child of the dialog's content view; row 1
        // selects the second holiday.
        click((ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0), 1);
        assertEquals(e.getString(R.string.deliver, GiftActivity.m_holidays[1].text), text(e, R.id.deliver_when));
        ((EditText) e.findViewById(R.id.message)).setText("A rose for you");
        menu(e, R.id.send_message);
        await("message sent", () -> e.getString(R.string.message_sent).equals(ShadowToast.getTextOfLatestToast()));
        // The local and server balances fall by the same 50.
        assertEquals(credits - 50, ServerManager.m_wealthCredits);
        assertEquals(serverCredits - 50, ginaCredits());
        JSONObject m = stored("A rose for you");
        assertEquals(501, m.getInt("gift_product_id"));
        assertEquals(3, m.getInt("gift_wrap_id"));
        // The stored availability date is the server-formatted date of the chosen holiday.
        assertEquals(Util.getServerDate(GiftActivity.m_holidays[1].m_date), m.getString("date_available"));
    }

    @Test
    public void wrapIsChosenInAComposerRecreatedWhileTheGiftListWasOpen() {
        ActivityController<MessageEditActivity> c = composer();
        address(c.get(), "hank");
        c.get().findViewById(R.id.add_gift).performClick();
        click(gifts(c), 0);
        // The pending wrap choice survives recreating the composer, and its dialog appears in the
        // new instance.
        c.recreate();
        click(ShadowAlertDialog.getLatestAlertDialog().getListView(), 1);
        assertEquals(c.get().getString(R.string.giftwrap, "Hearts"), text(c.get(), R.id.giftwrap));
        // Removing the gift clears MessagesActivity.m_attachedGift, the static field that later
        // tests also read.
        c.get().findViewById(R.id.remove_gift).performClick();
    }

    @Test
    public void unaffordableGiftIsRefusedAndRemoveDropsAGift() {
        ActivityController<MessageEditActivity> c = composer();
        MessageEditActivity e = c.get();
        address(e, "hank");
        e.findViewById(R.id.add_gift).performClick();
        ListView list = gifts(c);
        TextView island = list.getAdapter().getView(4, null, list).findViewById(R.id.title);
        // A gift that costs more than gina has is drawn in the disabled colour.
        assertEquals(e.getResources().getColor(R.color.gift_disabled), island.getCurrentTextColor());
        click(list, 4);
        // Tapping that gift attaches nothing.
        assertNull(MessagesActivity.m_attachedGift);
        click(list, 2);
        wrap(c, 0);
        assertEquals("Box of Chocolates", text(e, R.id.gift_name));
        e.findViewById(R.id.remove_gift).performClick();
        assertNull(MessagesActivity.m_attachedGift);
        // After removal the gift options hide and the add button returns.
        assertEquals(View.GONE, e.findViewById(R.id.gift_options).getVisibility());
        assertEquals(View.VISIBLE, e.findViewById(R.id.add_gift).getVisibility());
    }
}
