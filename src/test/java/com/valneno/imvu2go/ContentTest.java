/*
 * Robolectric tests that sign in as seeded users and drive the pulse feed and its threads, the
 * birthday list, the outfit contest pager and the news list through their real activities. They
 * wait on background fetches with TestSupport.await and run posted work by idling the main looper.
 * Static helpers open options menus, find a screen's list fragment, wait for a given alert and set
 * private static fields by reflection, either to preset contest paging state or to break the
 * security key. Several tests read app state straight from shared statics such as Util.m_saveData,
 * the DOCActivity fields and NewsActivity's adapter and progress dialog, so those values carry
 * from one screen to the next within a test.
 */
package com.valneno.imvu2go;

import static com.valneno.imvu2go.TestSupport.await;
import static com.valneno.imvu2go.TestSupport.open;
import static com.valneno.imvu2go.TestSupport.signIn;
import static com.valneno.imvu2go.TestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.InputSource;

/** Pulse, birthdays, the outfit contest and news against the server stand-in (bob posts and votes, alice reads). */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    /**
     * Builds an empty RoboMenu and has the activity fill it through onCreatePanelMenu, as the
     * framework would. It then selects the item with the given id, as a tap would; an id the
     * activity never adds hands a null item to onMenuItemSelected.
     */
    static void menu(FragmentActivity a, int id) {
        RoboMenu m = new RoboMenu(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, m.findItem(id));
    }

    /**
     * The cast to T is unchecked and erased, so a fragment of the wrong type fails with
     * ClassCastException where the caller assigns or uses the result, not inside this method.
     * Callers pick T by assignment or by an explicit type argument.
     */
    @SuppressWarnings("unchecked")
    static <T> T titles(FragmentActivity a) {
        return (T) a.getSupportFragmentManager().findFragmentById(R.id.titles);
    }

    /**
     * Returns the feed adapter after a forced refresh. It waits out the screen's first load and
     * lets late pages land, then refreshes through the menu. It waits for exactly 15 rows and
     * settles again, so the list does not change under the caller.
     */
    static PulseAdapter pulses(PulseActivity p) throws InterruptedException {
        PulseAdapter a = ContentTest.<PulseActivity.PulseListView>titles(p).m_adapter;
        // the screen's own load ends first, so no page of it lands in the refreshed list
        await("the screen's own load", () -> a.getCount() >= 12);
        settle();
        menu(p, R.id.refresh);
        // Exact equality, not "at least": rows left over from the first load, or a page added
        // twice, would overshoot 15, and the wait would time out instead of passing.
        await("15 pulses", () -> a.getCount() == 15);
        settle();
        return a;
    }

    /**
     * A fixed sleep rather than a condition, because there is nothing to wait for when no late
     * page arrives. Idling afterwards runs the main-looper tasks those pages posted, so the
     * adapter holds them before the next assertion.
     */
    static void settle() throws InterruptedException {
        Thread.sleep(300); // pages asked for twice come back
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws ClassCastException when the view is not a TextView, and NullPointerException when no
     * view has the id.
     */
    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Polls until the latest alert dialog carries exactly this message and returns that dialog. An
     * older dialog with another message keeps the wait going. String.valueOf turns a missing
     * message into the text "null", which matches only that literal.
     */
    static AlertDialog alert(String message) {
        return await(message, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && message.equals(String.valueOf(shadowOf(d).getMessage())) ? d : null;
        });
    }

    /**
     * Opens the composer with the given intent, types the text and fires the IME done action,
     * which is what submits the pulse. The activity is returned so callers can check whether it
     * closed after sending.
     */
    static PulseNewMessage post(Intent i, String text) {
        PulseNewMessage n = open(PulseNewMessage.class, i);
        ((EditText) n.findViewById(R.id.pulse)).setText(text);
        ((EditText) n.findViewById(R.id.pulse)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        return n;
    }

    /**
     * Walks the feed, opens the Cocoa thread and replies in it. It then checks the reply count and
     * paging on the refreshed feed, and that an unknown thread id closes its screen.
     */
    @Test
    public void pulseListPagesOpensAThreadAndReplies() throws Exception {
        signIn("bob", "bobpw");
        PulseActivity p = open(PulseActivity.class, new Intent());
        PulseAdapter a = pulses(p);
        assertEquals("the first pages: 12 or more", 15, a.getCount());
        // Stays -1 if no pulse starts with Cocoa, and the getView call below then fails on that
        // position.
        int cocoa = -1;
        for (int i = 0; i < 15; i++) {
            // Uses not-after rather than before, so two pulses with the same date still count as
            // newest first.
            assertTrue("newest first", i == 0 || !a.getItem(i).date.after(a.getItem(i - 1).date));
            if (a.getItem(i).text.startsWith("Cocoa"))
                cocoa = i;
        }
        // The expected text is the comment_count format filled with 3, the comments already on
        // that thread.
        assertEquals(p.getString(R.string.comment_count, 3), text(a.getView(cocoa, null, null), R.id.comments));

        PulseActivity.PulseListView list = titles(p);
        // Clicks by position with no view and id 0. The list starts the thread screen, and
        // started(p) takes the intent it fired so the thread opens as a real activity.
        list.onListItemClick(list.getListView(), null, cocoa, 0);
        PulseCommentActivity c = open(PulseCommentActivity.class, started(p));
        PulseAdapter thread = ContentTest.<PulseCommentActivity.PulseListView>titles(c).m_adapter;
        // Row 0 of a thread is the opening pulse and rows 1 to 3 are its comments, so the reply
        // below lands at row 4.
        assertEquals("Cocoa by the fireplace, who wants a cup?", thread.getItem(0).text);
        assertEquals("comments oldest first", "Me please, with marshmallows.|Save a seat for me by the fire.|On my way!",
                thread.getItem(1).text + "|" + thread.getItem(2).text + "|" + thread.getItem(3).text);

        menu(c, R.id.reply);
        // started(c) is the composer intent the reply item fired, so the text goes into this
        // thread rather than becoming a new pulse.
        post(started(c), "Two cups please.");
        await("pulse_posted", () -> p.getString(R.string.pulse_posted).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Two cups please.", thread.getItem(4).text);
        // Refreshes the same feed screen again. The Cocoa thread keeps its position, now with the
        // reply counted: 3 + 1 = 4.
        PulseAdapter next = pulses(p);
        assertEquals(4, next.getItem(cocoa).totalComments);
        int threads = MessagesTest.server().getJSONArray("pulse_threads").length();
        // Asking for the view of row 14, the last of the 15 loaded, is what makes the adapter
        // fetch further pages until it holds every thread the server lists.
        next.getView(14, null, null);
        await("the rest of the feed as the list is scrolled to its end", () -> next.getCount() == threads);

        // Thread id "0" is not in the saved data, so the screen finishes during creation and its
        // list stays empty.
        PulseCommentActivity gone = open(PulseCommentActivity.class, new Intent().putExtra("pulse", "0"));
        assertTrue("a thread not in the saved data closes its screen", gone.isFinishing());
        assertEquals(0, ContentTest.<PulseCommentActivity.PulseListView>titles(gone).m_adapter.getCount());
    }

    /**
     * Posts a pulse with a unique text, then finds and opens it in a fresh feed. It checks the
     * pulse stays first once the whole feed is paged in, and also after the old screen refreshes.
     * Finally it sends a blank text, which must fail.
     */
    @Test
    public void newPulseTopsTheNextFeedAndAnEmptyOneFails() throws Exception {
        signIn("bob", "bobpw");
        PulseActivity p = open(PulseActivity.class, new Intent());
        pulses(p);
        menu(p, R.id.new_message);
        Intent compose = started(p);
        // The nanoTime suffix keeps this text distinct from pulses posted by earlier runs, so the
        // search below finds this one.
        String text = "Snowman contest at noon " + System.nanoTime();
        PulseNewMessage n = post(compose, text);
        await("pulse_posted", () -> n.isFinishing());
        assertEquals(p.getString(R.string.pulse_posted), ShadowToast.getTextOfLatestToast());
        PulseActivity again = open(PulseActivity.class, new Intent());
        PulseActivity.PulseListView list = titles(again);
        int mine = 0;
        // Runs until the text is found; if the new pulse never appears, getItem goes past the end
        // and throws.
        while (!text.equals(list.m_adapter.getItem(mine).text))
            mine++;
        list.onListItemClick(list.getListView(), null, mine, 0);
        PulseCommentActivity c = open(PulseCommentActivity.class, started(again));
        assertEquals("the new pulse opens", text, ContentTest.<PulseCommentActivity.PulseListView>titles(c).m_adapter.getItem(0).text);
        int threads = MessagesTest.server().getJSONArray("pulse_threads").length();
        // Requesting a row's view triggers the fetch of the remaining pages, as in the feed test.
        // The count must then equal the server's thread total.
        list.m_adapter.getView(mine, null, null);
        await("the rest of the feed", () -> list.m_adapter.getCount() == threads);
        // With every page in and the count equal to the server's total, the new pulse must be row
        // 0 and cannot appear a second time.
        assertEquals("listed once, newest first", text, list.m_adapter.getItem(0).text);
        assertEquals(text, pulses(p).getItem(0).text);

        // Reuses the earlier composer intent. A blank text must bring up the pulse_failed alert
        // and leave the composer open.
        PulseNewMessage empty = post(compose, " ");
        alert(p.getString(R.string.pulse_failed));
        assertFalse(empty.isFinishing());
    }

    /**
     * Signs in, opens the birthday screen and waits until its fragment in android.R.id.content has
     * at least one row. For a user without upcoming birthdays, that row is the placeholder.
     */
    static BirthdayAdapter birthdays(String name, String password) {
        signIn(name, password);
        BirthdayActivity b = open(BirthdayActivity.class, new Intent());
        BirthdayActivity.BirthdayFragment f = (BirthdayActivity.BirthdayFragment) b.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        await("birthdays", () -> f.m_birthdayAdapter.getCount() > 0);
        return f.m_birthdayAdapter;
    }

    @Test
    public void birthdaysListNearestFirstAndOpenTheComposer() {
        BirthdayAdapter a = birthdays("alice", "alicepw");
        assertEquals("alice's friends bob, carol, dave", 3, a.getCount());
        // Compares the m_when strings strictly with compareTo, so two friends with the same text
        // would fail this check.
        assertTrue("nearest first", a.getBirthday(0).m_when.compareTo(a.getBirthday(1).m_when) < 0
                && a.getBirthday(1).m_when.compareTo(a.getBirthday(2).m_when) < 0);
        // A ListView built on the activity serves as the parent, so the row inflates with real
        // layout parameters.
        View row = a.getView(0, null, new ListView(a.m_activity));
        String name = a.getBirthday(0).m_name;
        assertEquals(name, text(row, R.id.name));
        assertEquals(a.getBirthday(0).m_when, text(row, R.id.when));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.no_birthdays).getVisibility());

        // The message button starts the message editor, addressed to that friend through the
        // message_recipient extra.
        row.findViewById(R.id.message).performClick();
        Intent message = started(a.m_activity);
        assertEquals(MessagesActivity.MessageEditActivity.class.getName(), message.getComponent().getClassName());
        assertEquals(name, message.getStringExtra("message_recipient"));

        row.findViewById(R.id.send_gift).performClick();
        Intent gift = started(a.m_activity);
        assertEquals(name, gift.getStringExtra("message_recipient"));
        // Waits until the saved friend list has a match for the name, since the editor opened next
        // goes on to the gift screen.
        await("the friend list", () -> Util.m_saveData.getFriendsLike(name).length > 0);
        MessagesActivity.MessageEditActivity edit = open(MessagesActivity.MessageEditActivity.class, gift);
        // Opened with the gift intent, the editor goes straight on to GiftActivity.
        assertEquals(GiftActivity.class.getName(), started(edit).getComponent().getClassName());
    }

    /**
     * A user with no upcoming birthdays gets one placeholder row. The test then checks that an
     * empty answer is ignored, and that the placeholder row can be reused for a real birthday.
     */
    @Test
    public void noUpcomingBirthdaysShowsThePlaceholderRow() {
        BirthdayAdapter a = birthdays("erin", "erinpw");
        assertEquals(1, a.getCount());
        View row = a.getView(0, null, new ListView(a.m_activity));
        assertEquals(View.VISIBLE, row.findViewById(R.id.no_birthdays).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.message).getVisibility());

        BirthdayActivity.BirthdayFragment f = (BirthdayActivity.BirthdayFragment) ((FragmentActivity) a.m_activity)
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
        // An empty string leaves the list as it was, so the placeholder stays.
        f.parseBirthdayJSON("");
        assertEquals("an empty answer changes nothing", 1, a.getCount());
        // A one-element JSON array in the shape the birthday fetch returns; it replaces the
        // placeholder with one real row.
        f.parseBirthdayJSON("[{\"is_vip\":false,\"has_ap\":false,\"avatarname\":\"bob\",\"birthday_on\":\"2027-01-05\","
                + "\"avpic_url\":\"http://www.avatarchat.example/api/mobile/avatar_image.php/2/100/80\",\"customers_id\":2}]");
        // Passing the placeholder row as convertView makes the adapter reuse it, so the adapter
        // must set name, date and thumbnail back to visible.
        a.getView(0, row, new ListView(a.m_activity));
        assertEquals("the placeholder row reused for a birthday", View.VISIBLE, row.findViewById(R.id.name).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.when).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.thumbnail).getVisibility());
        assertEquals("bob", text(row, R.id.name));
    }

    /** Sets a static field, giving back its old value. */
    static Object swap(Class<?> c, String name, Object value) {
        // Works only on static fields, because the owner passed to get and set is null.
        try {
            Field f = c.getDeclaredField(name);
            // Lets the test reach private fields.
            f.setAccessible(true);
            Object old = f.get(null);
            f.set(null, value);
            return old;
        } catch (ReflectiveOperationException e) {
            // A missing field or refused access becomes an AssertionError, so the test fails with
            // the cause attached. An instance field gives a NullPointerException from get(null)
            // instead.
            throw new AssertionError(e);
        }
    }

    /** Opens the contest with the given paging state; the stale entry stands for one of an earlier contest. */
    static ActivityController<DOCActivity> contest(int contestId, int downloaded, DOCEntry stale) {
        // Both values go in before the activity is built, so its creation sees this paging state.
        swap(DOCActivity.class, "m_currentContestId", contestId);
        swap(DOCActivity.class, "m_lastEntryDownloaded", downloaded);
        // Clears in place the same list the activity fills, so entries from an earlier call do not
        // count toward the six awaited below.
        List<DOCEntry> entries = Util.m_saveData.getDOCEntries();
        entries.clear();
        if (stale != null)
            entries.add(stale);
        // setup runs create, start, resume and visible, which starts the contest fetch.
        ActivityController<DOCActivity> d = Robolectric.buildActivity(DOCActivity.class, new Intent()).setup();
        // Six is the entry count the contest fetch leaves in the saved list. The returned
        // controller lets callers drive the lifecycle further.
        await("contest entries", () -> entries.size() == 6);
        return d;
    }

    /**
     * Linear search of the saved entries by id; returns null when none matches.
     */
    static DOCEntry entry(int id) {
        for (DOCEntry e : Util.m_saveData.getDOCEntries())
            if (e.entryId == id)
                return e;
        return null;
    }

    static View page(DOCActivity d, int position) {
        return await("page " + position, () -> {
            // The pager adapter tags each fragment "android:switcher:" plus the pager id and the
            // item id, and the position is used as that id here. The wait goes on until the
            // fragment exists and has a view.
            Fragment f = d.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
            return f == null ? null : f.getView();
        });
    }

    /**
     * Votes up on the first unvoted entry and down on the next, checking each page's text and
     * thanks line. It then reloads the contest until the server's answer shows the up vote and a
     * better place.
     */
    @Test
    public void outfitVoteMarksTheEntryAndMovesOn() {
        signIn("bob", "bobpw");
        ActivityController<DOCActivity> c = contest(0, 0, null);
        DOCActivity d = c.get();
        List<DOCEntry> entries = Util.m_saveData.getDOCEntries();
        // The pager opens on the first unvoted entry, so its index is also the number of entries
        // already voted on.
        int first = d.m_pager.getCurrentItem();
        assertTrue("bob voted on two seed entries", first >= 2);
        // Entry i is voted exactly when it lies before that index, so the voted entries come first
        // as one block.
        for (int i = 0; i < entries.size(); i++)
            assertEquals("voted ones first", i < first, entries.get(i).voted);
        DOCEntry de = entries.get(first);
        View page = page(d, first);
        page.findViewById(R.id.vote_up).performClick();
        assertTrue(de.voted && de.votedUp);
        assertEquals(d.getString(R.string.voted), text(page, R.id.vote_up));
        assertEquals(View.VISIBLE, page.findViewById(R.id.thanks).getVisibility());
        // The thanks line fills doc_thanks with the entry's place.
        assertEquals(String.format(d.getString(R.string.doc_thanks), de.place), text(page, R.id.thanks));
        // Advancing the looper clock by 800 ms runs the delayed page change that follows a vote.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(first + 1, d.m_pager.getCurrentItem());
        // The down-vote image also casts the vote; the text check then reads the vote_down button.
        page(d, first + 1).findViewById(R.id.vote_down_image).performClick();
        assertTrue(entries.get(first + 1).voted && !entries.get(first + 1).votedUp);
        assertEquals(d.getString(R.string.voted), text(page(d, first + 1), R.id.vote_down));

        // A one-slot list, because the lambda can only capture effectively final variables, yet
        // each poll must replace the controller.
        List<ActivityController<DOCActivity>> last = new ArrayList<>(List.of(c));
        // Each poll destroys the last contest screen and opens a new one that fetches afresh. It
        // returns the entry once the server reports it voted, looking it up by entryId because the
        // order may change with the vote.
        DOCEntry again = await("the vote in the next fetch", () -> {
            last.get(0).pause().stop().destroy(); // the next screen replaces it
            last.set(0, contest(0, 0, null));
            return entry(de.entryId).voted ? entry(de.entryId) : null;
        });
        assertTrue(again.votedUp);
        // A lower place number is a better rank, so the up vote moved the entry up.
        assertTrue("a vote up passes the entry above", again.place < de.place);
    }

    /**
     * Shrinks the saved entries to one and recreates the activity. The restored fragment for the
     * old page, now beyond the list, must have no view, and the activity must stay open.
     */
    @Test
    public void aRestoredPagePastTheShrunkListShowsNothing() {
        signIn("bob", "bobpw");
        ActivityController<DOCActivity> c = contest(0, 0, null);
        int first = c.get().m_pager.getCurrentItem();
        page(c.get(), first);
        List<DOCEntry> entries = Util.m_saveData.getDOCEntries();
        // Keeps only entry 0, so the page at index first can point past the list.
        entries.retainAll(List.of(entries.get(0)));
        c.recreate();
        assertFalse(c.get().isFinishing());
        Fragment past = c.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + first);
        assertEquals(null, past.getView());
        // Waits until the fetch started after recreation ends, shown by its dialog closing, so no
        // request outlives the test.
        await("the fetch after recreating", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Opens the contest with id 7, 3 entries marked downloaded and one leftover entry. After the
     * fetch, the leftover is gone and every entry belongs to the fetched contest.
     */
    @Test
    public void aNewContestClearsTheOldEntries() {
        signIn("bob", "bobpw");
        DOCEntry stale = new DOCEntry();
        stale.entryId = 999;
        stale.imageUrl = "http://www.avatarchat.example/old.png";
        contest(7, 3, stale);
        assertEquals(null, entry(999));
        for (DOCEntry e : Util.m_saveData.getDOCEntries())
            assertEquals("Winter Wonderland", e.contestName);
    }

    @Test
    public void aBrokenContestAnswerSaysSoAndCloses() {
        signIn("bob", "bobpw");
        // With a wrong key the contest request cannot succeed. The old key is kept and put back in
        // finally, so later tests in the same process use the right key even if an assertion
        // fails.
        Object good = swap(ServerManager.class, "m_securityKey", "wrong");
        try {
            DOCActivity d = open(DOCActivity.class, new Intent());
            // Waits for the doc_not_working alert and presses its positive button; idling then
            // runs the finish that follows.
            alert(d.getString(R.string.doc_not_working)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(d.isFinishing());
        } finally {
            swap(ServerManager.class, "m_securityKey", good);
        }
    }

    /** Waits for the feed and for the refresh to close its progress dialog. */
    static NewsActivity news(NewsActivity n) {
        // Four is the item count of the served feed, and a null progress dialog means the refresh
        // is done.
        await("news", () -> NewsActivity.m_newsAdapter.getCount() == 4 && NewsActivity.m_progressDialog == null);
        // Runs what the refresh posted last, so the list view is up to date.
        shadowOf(Looper.getMainLooper()).idle();
        return n;
    }

    /**
     * Loads the feed and checks the first item's date, title, age text and 80-character teaser. It
     * then opens the item and checks the detail screen's title, date line and web view body.
     */
    @Test
    public void newsListOpensAnItemWithDateAndBody() {
        TestSupport.startServer();
        NewsActivity n = news(open(NewsActivity.class, new Intent()));
        News first = NewsActivity.m_newsAdapter.getNews(0);
        // The date parsed from pubDate, given here in milliseconds since the epoch.
        assertEquals("pubDate", new Date(1797357600000L), first.m_date);
        View row = NewsActivity.m_newsAdapter.getView(0, null, null);
        assertEquals("Winter update is live", text(row, R.id.title));
        // Compared using the same helper, so the check does not depend on how long ago the date
        // is.
        assertEquals(Util.howLongAgo(first.m_date), text(row, R.id.postedAgo));
        assertEquals("teaser cut at 80", "The winter update brings snowy rooms, new holiday furniture and a brand new outf",
                text(row, R.id.teaser));

        NewsActivity.TitlesFragment titles = titles(n);
        titles.onListItemClick(titles.getListView(), null, 0, 0);
        NewsActivity.NewsViewActivity v = open(NewsActivity.NewsViewActivity.class, started(n));
        View view = v.getWindow().getDecorView();
        assertEquals("Winter update is live", text(view, R.id.title));
        assertFalse(text(view, R.id.posted).isEmpty());
        // The body reaches the web view through loadDataWithBaseURL, whose last data the shadow
        // keeps.
        assertTrue(shadowOf((WebView) v.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("snowy rooms"));
    }

    /**
     * Adds an item from a background thread and checks that the list picks it up. It then parses a
     * feed whose item lacks pubDate and description, and checks that the item is still listed,
     * with no date.
     */
    @Test
    public void feedItemsWithoutSomeElementsAndNewsAddedInTheBackgroundAreListed() throws Exception {
        TestSupport.startServer();
        NewsActivity n = news(open(NewsActivity.class, new Intent()));
        NewsActivity.TitlesFragment titles = titles(n);
        ListView list = titles.getListView();
        // addNews is called off the main thread; join ensures the call has returned before the
        // looper is idled.
        Thread t = new Thread(() -> NewsActivity.m_newsAdapter.addNews("Late", "just now", "teaser", "body"));
        t.start();
        t.join();
        shadowOf(Looper.getMainLooper()).idle();
        // Laying out the ListView makes it compare its count with the adapter. Android throws
        // IllegalStateException there if the adapter changed without notifying the list on the
        // main thread. The 4 feed items plus 1 added give 5.
        list.requestLayout();
        list.layout(0, 0, 480, 800);
        assertEquals(5, list.getCount());

        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness lets the parser match content:encoded by its namespace URI.
        f.setNamespaceAware(true);
        titles.parseNewsXML(f.newDocumentBuilder().parse(new InputSource(new StringReader(
                "<rss xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel><item><title>Snow</title>"
                        + "<link>http://blog.avatarchat.example/snow</link><content:encoded></content:encoded></item>"
                        + "</channel></rss>"))));
        shadowOf(Looper.getMainLooper()).idle();
        // Parsing a document replaces the list, so only its one item remains.
        assertEquals(1, NewsActivity.m_newsAdapter.getCount());
        assertEquals("Snow", NewsActivity.m_newsAdapter.getNews(0).m_title);
        assertEquals(null, NewsActivity.m_newsAdapter.getNews(0).m_date);
    }

    /**
     * Opens an item screen and fully destroys it, then refreshes the list, which must still
     * finish. It then opens an item screen with no adapter, which must show an empty title.
     */
    @Test
    public void aNewsItemScreenLeavesNoObserverAndOpensWithoutTheList() {
        TestSupport.startServer();
        NewsActivity n = news(open(NewsActivity.class, new Intent()));
        NewsActivity.TitlesFragment titles = titles(n);
        titles.onListItemClick(titles.getListView(), null, 0, 0);
        Robolectric.buildActivity(NewsActivity.NewsViewActivity.class, started(n)).setup().pause().stop().destroy();
        menu(n, R.id.refresh);
        news(n);

        // With the static adapter null, the item screen has no list to read index 0 from.
        swap(NewsActivity.class, "m_newsAdapter", null);
        NewsActivity.NewsViewActivity v = open(NewsActivity.NewsViewActivity.class, new Intent().putExtra("index", 0));
        assertEquals("", text(v.getWindow().getDecorView(), R.id.title));
    }

    /**
     * A second start of the news screen must show four items before its own refresh ends; the test
     * then waits for that refresh.
     */
    @Test
    public void theNewsListIsCachedForTheNextStart() {
        TestSupport.startServer();
        news(open(NewsActivity.class, new Intent()));
        // Created and started but not resumed, and checked before any wait, so the four rows are
        // there before the new refresh completes.
        NewsActivity again = Robolectric.buildActivity(NewsActivity.class).create().start().get();
        assertEquals("shown from the cache before the refresh", 4, NewsActivity.m_newsAdapter.getCount());
        news(again);
    }
}
