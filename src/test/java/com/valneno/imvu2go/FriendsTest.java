/*
 * Robolectric tests of the friends screens: listing and filtering friends, handling friend
 * requests, profiles with blocking and editing, photo upload and the avatar image cache. Each test
 * signs in as a seeded user and opens screens from the slide menu. Helpers build rows from list
 * adapters, pick entries in list dialogs and answer activity results. Others read a user's record
 * from Store through reflection to check friend, fan and blocked lists. Tests share and sometimes
 * change static app state: the friends database in Util.m_saveData, FriendManager's loaded flag,
 * FriendActivity.lastFriendUpdate, Util.m_cache, and the SystemClock time that some tests move
 * forward.
 */
package com.valneno.imvu2go;

import static com.valneno.imvu2go.TestSupport.await;
import static com.valneno.imvu2go.TestSupport.open;
import static com.valneno.imvu2go.TestSupport.started;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.ListFragment;
import android.view.*;
import android.widget.*;

import com.valneno.stub.Store;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    /** Signs in with the app's clock at the real time, as on a device (friends never fetched are stale). */
    static MessagesActivity signIn(String name) {
        // Set before signing in, so times recorded during sign-in already use this clock.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        // Every seeded password is the user name followed by "pw".
        return TestSupport.signIn(name, name + "pw");
    }

    /**
     * Follows a slide-menu entry to the activity it starts and returns that activity already set
     * up.
     */
    static <T extends Activity> T slide(IMVUFragmentActivity from, int item, Class<T> type) {
        from.onSlideMenuItemClick(item);
        T a = open(type, started(from));
        if (a.findViewById(android.R.id.tabhost) != null) // Android's first addTab selects the tab, Robolectric's not
            ((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(0);
        return a;
    }

    /** Selects an options item (a RoboMenu whose sub-menu knows its item, as ActionBarSherlock needs). */
    static void menu(Activity a, int id) {
        // Turns each sub-menu into a plain item with a sub-menu attached, so findItem reaches the
        // parent and getItem on the sub-menu returns it.
        RoboMenu m = new RoboMenu(a) {
            @Override
            public SubMenu addSubMenu(int group, int item, int order, CharSequence title) {
                RoboMenuItem i = (RoboMenuItem) add(group, item, order, title);
                i.setSubMenu(new RoboSubMenu(a) {
                    @Override
                    public MenuItem getItem() {
                        return i;
                    }
                });
                return i.getSubMenu();
            }
        };
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
        // Options live at top level or inside the which_friends sub-menu, which holds the friend
        // filters. An id found in neither throws NullPointerException.
        MenuItem item = m.findItem(id) != null ? m.findItem(id) : m.findItem(R.id.which_friends).getSubMenu().findItem(id);
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    /**
     * Names are sorted before joining, so comparisons ignore row order; a null name shows as
     * "null".
     */
    static String names(Friend[] friends) {
        return Arrays.stream(friends).map(f -> String.valueOf(f.name)).sorted().collect(Collectors.joining(" "));
    }

    static String names(ListView l) {
        // Each list position must hold a Friend, or toArray throws ArrayStoreException.
        return names(IntStream.range(0, l.getCount()).mapToObj(l::getItemAtPosition).toArray(Friend[]::new));
    }

    /** Waits until the friends database holds just these people, named. */
    static void awaitRows(String names) {
        // Compares the sorted names of all friends, read with the flag true. A database with an
        // extra or missing person keeps the wait going until it matches.
        await(names, () -> names(Util.m_saveData.getFriends(Friend.EWhichFriends.ALL_FRIENDS, true)).equals(names));
    }

    static ListView list(FriendActivity a, String tab) {
        // A null tab means the screen without tabs, whose list fragment sits in friend_list.
        // Otherwise the fragment is found by its tab tag.
        return ((ListFragment) (tab == null ? a.getSupportFragmentManager().findFragmentById(R.id.friend_list)
                : a.getSupportFragmentManager().findFragmentByTag(tab))).getListView();
    }

    static View row(ListView l, String name) {
        // No end bound: a missing name runs past the last position and the adapter throws. Each
        // match gets a fresh row view, not the one on screen.
        for (int i = 0; ; i++)
            if (name.equals(((Friend) l.getAdapter().getItem(i)).name))
                return l.getAdapter().getView(i, null, l);
    }

    static Intent click(ListView l, String name, Activity a) {
        View row = row(l, name);
        // The click uses the position stored in the row's FriendWrapper tag; started(a) then gives
        // the intent the click fired.
        l.performItemClick(row, ((FriendWrapper) row.getTag()).position, 0);
        return started(a);
    }

    static View find(Object in, int id) {
        // An Activity is searched through its decor view; any other argument must be a View.
        return (in instanceof Activity ? ((Activity) in).getWindow().getDecorView() : (View) in).findViewById(id);
    }

    static String text(Object in, int id) {
        return ((TextView) find(in, id)).getText().toString();
    }

    static boolean shown(Object in, int id) {
        return find(in, id).getVisibility() == View.VISIBLE;
    }

    /** Clicks the edit button (0: none) and picks the option in the list dialog. */
    static void pick(Activity a, int button, String option) {
        if (button != 0)
            a.findViewById(button).performClick();
        // The list dialog's content view holds the ListView as its first child.
        ListView l = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        // Unbounded, like row: an option missing from the dialog ends in an exception from the
        // adapter.
        for (int i = 0; ; i++)
            if (((Option) l.getAdapter().getItem(i)).text.equals(option)) {
                // Clicks through the ListView so the dialog's item listener runs, using a fresh
                // row view and id 0.
                l.performItemClick(l.getAdapter().getView(i, null, l), i, 0);
                return;
            }
    }

    /**
     * Opens the button's text dialog, replaces its text and confirms with the positive button.
     */
    static void editText(Activity a, int button, String text) {
        a.findViewById(button).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(text);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    static void press(int button) {
        // Acts on the latest alert, so that alert must be the dialog just opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    static void awaitToast(String text) {
        await(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void awaitAlert(String text) {
        // Requires the latest alert to be showing with this exact message, so a dismissed earlier
        // alert with the same text does not match.
        await(text, () -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && text.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    /**
     * Reads the user's record from Store.user by reflection, as JSON text. It checks that the
     * named array holds id as a whole element: with id 12, "friends":[3,12] and "friends":[12]
     * match, but "friends":[112] does not. Numbers are expected with no spaces after the commas.
     */
    static boolean has(int user, String list, int id) throws Exception {
        String u = Store.class.getMethod("user", int.class).invoke(null, user).toString();
        return u.matches(".*\"" + list + "\":\\[([0-9]+,)*" + id + "[,\\]].*");
    }

    /** The user's avatar card as the app fetches and reads it. */
    static String card(Activity a, int user) {
        // A one-slot array, because the anonymous listener can only capture effectively final
        // variables.
        String[] json = { null };
        ServerManager.getInstance(a).queryAvatarCard(user, new ServerManager.ServerResultListener() {
            public void receiveResult(Object result, String request) {
                json[0] = (String) result;
            }
        });
        Friend f = new Friend();
        // await returns the JSON once the listener has set it, and parseProfileJSON fills a fresh
        // Friend, as the profile screen does with cards.
        ProfileActivity.parseProfileJSON(a, await("a card", () -> json[0]), f);
        // Joined with "|" in the order the tests write their expected strings.
        return String.join("|", f.tagLine, f.interests, f.relationship, f.orientation, f.hereFor, f.location);
    }

    static Bitmap bitmap(View v) {
        // Expects the ImageView to hold a BitmapDrawable; anything else throws ClassCastException.
        return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
    }

    /** Answers what the activity last started for a result. */
    static void result(Activity a, Intent data) {
        ShadowActivity.IntentForResult r;
        shadowOf(Looper.getMainLooper()).idle(); // the dialog button's click
        // Skips entries with request code -1, which are plain starts, and answers the first real
        // request. If none is left, the loop fails on a null entry.
        while ((r = shadowOf(a).getNextStartedActivityForResult()).requestCode == -1)
            ;
        // Delivers RESULT_OK with the data through the shadow, as the picker would.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, data);
    }

    static File png(File f, int w, int h) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Writes an empty bitmap of the given size as lossless PNG; try-with-resources closes
            // the file before the caller reads it.
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /**
     * Checks alice's friends tab rows and their badges, opens carol's profile and hands the same
     * screen bob's, then opens bob's chat from the chats tab.
     */
    @Test
    public void friendsTabListsFriendsOpensProfilesAndChats() {
        MessagesActivity m = signIn("alice");
        // The database holds five people, but the friends tab lists only the three shown below.
        awaitRows("bob carol dave erin frank");
        FriendActivity a = slide(m, R.id.friends, FriendActivity.class);
        ListView l = list(a, "friends");
        assertEquals("bob carol dave", names(l));
        View bob = row(l, "bob");
        // bob's row shows his name and the available and ap badges, while carol's available badge
        // is hidden.
        assertTrue(text(bob, R.id.name).equals("bob") && shown(bob, R.id.available) && shown(bob, R.id.ap));
        assertFalse(shown(bob, R.id.vip) || shown(row(l, "carol"), R.id.available));
        // The thumbnail starts as the face drawable until a download replaces it.
        assertEquals(R.drawable.face, shadowOf(bitmap(find(bob, R.id.thumbnail))).getCreatedFromResId());

        // Built through a controller, so newIntent can later hand this same screen another friend.
        ActivityController<ProfileActivity> pc = Robolectric.buildActivity(ProfileActivity.class, click(l, "carol", a)).setup();
        ProfileActivity p = pc.get();
        await("carol's card", () -> text(p, R.id.tagline).equals("Carol sings"));
        assertEquals("United States - Texas|In a Relationship", text(p, R.id.location) + "|" + text(p, R.id.relationship));
        // The quote edit button is hidden on someone else's profile.
        assertFalse(shown(p, R.id.edit_user_quote));
        pc.newIntent(click(l, "bob", a)); // the open profile is handed another friend
        await("bob's card", () -> text(p, R.id.name).equals("bob") && text(p, R.id.tagline).equals("Bob builds rooms"));

        ((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        ListView chats = list(a, "chats");
        assertEquals(1, chats.getAdapter().getCount()); // carol, the other recent chat, is offline
        View chat = chats.getAdapter().getView(0, null, chats);
        await("bob's chat", () -> text(chat, R.id.name).equals("bob"));
        chats.performItemClick(chat, 0, 0);
        Intent open = started(a);
        // Class name and chat extra are compared in one string, so a failure shows both.
        assertEquals(ChatActivity.class.getName() + " 2", open.getComponent().getClassName() + " " + open.getIntExtra("chat", 0));
    }

    /**
     * Steps through the four filters. It then checks that a refresh six minutes later reloads with
     * a dialog, and that one right after it opens none.
     */
    @Test
    public void filtersFollowTheOnlineStatusAndRefreshWaitsFiveMinutes() {
        MessagesActivity m = signIn("alice");
        awaitRows("bob carol dave erin frank");
        FriendActivity a = slide(m, R.id.friends, FriendActivity.class);
        ListView l = list(a, "friends");
        String seen = "";
        for (int filter : new int[] { R.id.online_friends, R.id.offline_friends, R.id.blocked_friends, R.id.all_friends }) {
            menu(a, filter);
            seen += names(l) + "|";
        }
        // Online gives bob and dave, offline gives carol and blocked gives erin; all friends
        // leaves out erin and frank.
        assertEquals("bob dave|carol|erin|bob carol dave|", seen);

        // Moves the app clock six minutes ahead, past the five-minute wait, so this refresh
        // reloads.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + Duration.ofMinutes(6).toMillis());
        menu(a, R.id.refresh);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        await("the reload", () -> {
            // Each poll advances the looper clock by a second so delayed work runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !loading.isShowing();
        });
        assertEquals("bob carol dave", names(l));
        menu(a, R.id.refresh);
        // The second refresh, right after the reload, opens no new dialog, so the latest dialog is
        // still the first one.
        assertSame(loading, ShadowDialog.getLatestDialog());
    }

    @Test
    public void listingsWithBlockedUsersIncludedKeepTheirFilter() {
        signIn("alice");
        awaitRows("bob carol dave erin frank");
        String seen = "";
        for (Friend.EWhichFriends which : new Friend.EWhichFriends[] { Friend.EWhichFriends.ONLINE_FRIENDS,
                Friend.EWhichFriends.OFFLINE_FRIENDS, Friend.EWhichFriends.FRIEND_REQUESTS })
            seen += names(Util.m_saveData.getFriends(which, true)) + "|";
        assertEquals("bob dave|carol|frank|", seen);
    }

    @Test
    public void refreshWithinTheHourEndsWithoutWaitingOutTheTimeout() {
        MessagesActivity m = signIn("alice");
        awaitRows("bob carol dave erin frank");
        await("the first load", () -> FriendManager.m_friendAvatarsLoaded);
        // Clearing the flag and updating again, with every friend just fetched, must set the flag
        // again within the wait below.
        FriendManager.m_friendAvatarsLoaded = false;
        FriendManager.updateFriends(ServerManager.getInstance(m)); // every friend is fresh now
        await("the refresh", () -> FriendManager.m_friendAvatarsLoaded);
    }

    @Test
    public void requestsAreAcceptedOrIgnored() throws Exception {
        MessagesActivity m = signIn("kim");
        awaitRows("frank kurt");
        FriendActivity a = slide(m, R.id.requests, FriendActivity.class);
        ListView l = list(a, null);
        assertEquals("frank kurt", names(l));

        row(l, "kurt").findViewById(R.id.accept).performClick();
        awaitToast(a.getString(R.string.accepted, "kurt"));
        // After the accept, both users' records list each other as friends.
        assertTrue(has(11, "friends", 12) && has(12, "friends", 11));
        assertEquals("frank", names(l));

        row(l, "frank").findViewById(R.id.ignore).performClick();
        awaitToast(a.getString(R.string.ignored, "frank"));
        // Ignoring leaves frank neither a fan nor a friend in kim's record.
        assertFalse(has(11, "fans", 6) || has(11, "friends", 6));
        assertTrue(shown(a, R.id.no_invites));

        // A newly opened requests screen with no requests shows one row holding the no_requests
        // text.
        ListView none = list(slide(m, R.id.requests, FriendActivity.class), null);
        assertEquals(a.getString(R.string.no_requests), text(none.getAdapter().getView(0, null, none), R.id.no_friends));
    }

    @Test
    public void screensClosedBeforeTheServerAnswers() {
        boolean[] asked = { false };
        ServerManager hank = ServerManager.getInstance(signIn("hank"));
        awaitRows("gina ivy"); // hank's friends loaded, so none of them lands in jack's list
        // hank sends jack a friend request; the listener only records that the server answered.
        hank.addBuddy(10, true, new ServerManager.ServerResultListener() {
            public void receiveResult(Object result, String request) {
                asked[0] = true;
            }
        });
        await("hank's request to jack", () -> asked[0]);
        MessagesActivity m = signIn("jack");
        awaitRows("hank ivy");
        // accepted more than five minutes after the list was loaded, the screen closed before the answer
        m.onSlideMenuItemClick(R.id.requests);
        ActivityController<FriendActivity> c = Robolectric.buildActivity(FriendActivity.class, started(m)).setup();
        // Pretends the list was loaded six minutes ago.
        FriendActivity.lastFriendUpdate -= Duration.ofMinutes(6).toMillis();
        row(list(c.get(), null), "hank").findViewById(R.id.accept).performClick();
        // Destroyed right after the click, before the server answers.
        c.pause().stop().destroy();
        // The request is cleared once the answer arrives, even with the screen gone.
        await("hank accepted", () -> Util.m_saveData.getFriends(Friend.EWhichFriends.FRIEND_REQUESTS, false).length == 0);

        // a refresh still running when the friends screen closes, then a friend lookup finds no connection
        m.onSlideMenuItemClick(R.id.friends);
        c = Robolectric.buildActivity(FriendActivity.class, started(m)).setup();
        ((TabHost) c.get().findViewById(android.R.id.tabhost)).setCurrentTab(0);
        // The same six-minute shift, so the refresh below actually reloads.
        FriendActivity.lastFriendUpdate -= Duration.ofMinutes(6).toMillis();
        menu(c.get(), R.id.refresh);
        c.pause().stop().destroy();
        // A null result for friend 8 is the failed lookup, after which m starts the login screen.
        FriendManager.handleFriendResult(ServerManager.getInstance(m), 8, null);
        assertEquals(IMVUActivityLogin.class.getName(), started(m).getComponent().getClassName());
    }

    /**
     * carol blocks erin, signs in again and finds erin under the blocked filter. She then unblocks
     * erin from the profile after confirming.
     */
    @Test
    public void blockedUserShowsBlockedAndTappingUnblocks() throws Exception {
        // Blocks user 5 through carol's session; the toast shows the server answered.
        ServerManager.getInstance(signIn("carol")).blockUser(5, true);
        awaitToast("User blocked.");
        MessagesActivity m = signIn("carol"); // the next buddy state
        awaitRows("alice bob erin");
        FriendActivity a = slide(m, R.id.friends, FriendActivity.class);
        menu(a, R.id.blocked_friends);
        ProfileActivity p = open(ProfileActivity.class, click(list(a, "friends"), "erin", a));
        assertTrue(shown(p, R.id.blocked));
        p.findViewById(R.id.blocked).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        awaitToast(p.getString(R.string.user_unblocked));
        // The store no longer lists 5 in that record's blocked array.
        assertFalse(has(3, "blocked", 5));
    }

    @Test
    public void ownProfileEditsReachTheNextCard() {
        ProfileActivity p = slide(signIn("dave"), R.id.profile, ProfileActivity.class);
        // m_countries being set means the option lists have arrived, which the pick dialogs need.
        await("dave's card and options", () -> p.m_countries != null && text(p, R.id.tagline).equals("Dave makes hats"));
        editText(p, R.id.edit_user_quote, "Hats for all");
        editText(p, R.id.edit_interests, "hats, knitting");
        pick(p, R.id.edit_relationship, "Married");
        pick(p, R.id.edit_orientation, "Bisexual");
        pick(p, R.id.edit_here_for, "Dating");
        pick(p, R.id.edit_location, "United States");
        // Button 0, because picking United States opens the state dialog by itself.
        pick(p, 0, "Ohio");
        assertEquals("United States - Ohio", text(p, R.id.location));
        // card fetches again on each poll, so the wait ends only when the server has stored every
        // edit.
        await("the next card", () -> card(p, 4).equals("Hats for all|hats, knitting|Married|Bisexual|Dating|United States - Ohio"));
    }

    @Test
    public void locationAsksForStateIslandOrProvinceOnlyWhereTheyExist() {
        ProfileActivity p = slide(signIn("dave"), R.id.profile, ProfileActivity.class);
        await("the option lists", () -> p.m_countries != null);
        pick(p, R.id.edit_location, "Canada");
        assertEquals(p.getString(R.string.select_province), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        pick(p, 0, "Quebec");
        pick(p, R.id.edit_location, "United States Minor Outlying Islands");
        assertEquals(p.getString(R.string.select_island), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        pick(p, 0, "Wake Island");
        pick(p, R.id.edit_location, "Germany");
        // No second dialog opens for Germany, so the latest dialog is the closed country list.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Germany", text(p, R.id.location));
    }

    @Test
    public void changedPhotoFromCameraOrGalleryIsUploaded() throws Exception {
        ProfileActivity p = slide(signIn("dave"), R.id.profile, ProfileActivity.class);
        // Waits until the real picture has replaced the face placeholder, so later bitmap checks
        // see the new photo rather than that download.
        await("the picture", () -> shadowOf(bitmap(find(p, R.id.thumbnail))).getCreatedFromResId() != R.drawable.face);
        // a noisy camera photo is too big as PNG: the server answers -32700 and the JPEG retry goes through
        Bitmap noise = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        // A fixed seed gives the same noise each run, so the PNG size and the server's answer
        // repeat.
        noise.setPixels(new Random(1).ints(480 * 480).toArray(), 0, 480, 0, 0, 480, 480);
        // With a camera reported, the change-photo dialog offers the camera option.
        shadowOf(p.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        p.findViewById(R.id.change_photo).performClick();
        press(DialogInterface.BUTTON_POSITIVE); // camera
        result(p, new Intent().putExtra("data", noise));
        // The new photo shows at once, before the upload ends.
        assertEquals(480, bitmap(find(p, R.id.thumbnail)).getWidth());
        awaitAlert(p.getString(R.string.photo_uploaded));

        // Dismissed so the next awaitAlert, which needs a showing alert, cannot match this one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        p.findViewById(R.id.change_photo).performClick();
        press(DialogInterface.BUTTON_NEUTRAL); // gallery
        // The gallery answer is a file Uri to a 30 by 20 PNG.
        result(p, new Intent().setData(Uri.fromFile(png(new File(p.getCacheDir(), "small.png"), 30, 20))));
        awaitAlert(p.getString(R.string.photo_uploaded));
        ImageView served = new ImageView(p);
        // refreshBitmap drops the cached copy of the avatar URL, so setBitmap fetches what the
        // server now holds. A width of 30 shows the gallery photo replaced the camera one.
        Util.m_cache.refreshBitmap(ServerManager.m_avatarURL);
        Util.m_cache.setBitmap(p, ServerManager.m_avatarURL, served);
        await("the uploaded photo as the picture", () -> bitmap(served).getWidth() == 30);
    }

    /**
     * A new image first shows the face drawable, then the downloaded picture at the size the URL
     * asks for. A second view, after clearCache, gets the picture from the file on disk.
     */
    @Test
    public void avatarImagesShowTheFaceThenComeFromTheCache() throws Exception {
        MessagesActivity m = signIn("alice");
        // The scaled URL asks for a 33 by 44 picture, which the download then has.
        String url = ServerManager.getScaledImageURL(2, 33, 44);
        ImageView first = new ImageView(m), second = new ImageView(m);
        Util.m_cache.setBitmap(m, url, first);
        assertEquals(R.drawable.face, shadowOf(bitmap(first)).getCreatedFromResId());
        await("the download", () -> bitmap(first).getWidth() == 33 && bitmap(first).getHeight() == 44);
        // past the memory cache the file is read (here one unlike the server's picture)
        png(new File(Util.m_cache.getCacheDir(), Util.md5(url) + ".jpg"), 5, 5);
        // The file written just above must survive this call for the wait below to end, so the
        // test expects clearCache to keep files and drop only what is held in memory.
        Util.m_cache.clearCache();
        Util.m_cache.setBitmap(m, url, second);
        await("the cached file", () -> bitmap(second).getWidth() == 5);
    }

    /**
     * A view given an older URL and then a newer one must end up with the newer picture, even when
     * the older download finishes later.
     */
    @Test
    public void aReusedImageViewKeepsItsNewestPicture() {
        MessagesActivity m = signIn("alice");
        String older = ServerManager.getScaledImageURL(3, 34, 35), newer = ServerManager.getScaledImageURL(3, 21, 22);
        ImageView v = new ImageView(m), other = new ImageView(m);
        // Loads the newer picture through another view first, so it is cached by the time v asks
        // for it.
        Util.m_cache.setBitmap(m, newer, other);
        await("the newer picture", () -> bitmap(other).getWidth() == 21);
        Util.m_cache.setBitmap(m, older, v); // still downloading when the view is reused
        Util.m_cache.setBitmap(m, newer, v);
        File olderFile = new File(Util.m_cache.getCacheDir(), Util.md5(older) + ".jpg");
        // Waits until the older download has written its file and v still shows the 21-wide newer
        // picture.
        await("the older picture loaded, the newer shown", () -> olderFile.exists() && bitmap(v).getWidth() == 21);
    }
}
