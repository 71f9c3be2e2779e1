package com.valneno.imvu2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.UnknownHostException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.timroes.axmlrpc.XMLRPCClient;
import org.timroes.axmlrpc.XMLRPCException;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Reads the current text of the EditText with this id; it is used to check what a fresh
     * sign-in screen prefills.
     */
    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /**
     * The Integer item id is matched by equals against each view's tag. The result is null while
     * the menu is hidden, because hiding detaches the entries from the decor view.
     */
    private static View slideEntry(Activity a, int itemId) {
        return a.getWindow().getDecorView().findViewWithTag(itemId);
    }

    /** Opens the slide menu from the action bar's home and picks one entry. */
    private static void pick(Activity a, int itemId) {
        // Selecting android.R.id.home is what opens the slide menu; the assert fails if the
        // activity does not report the item as handled.
        assertTrue(a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home)));
        slideEntry(a, itemId).performClick();
        // Idling lets any work that the click posted run, so that the started intent is queued
        // before the caller reads it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void signInOpensMessagesAndRemembersNameAndPassword() {
        MessagesActivity messages = TestSupport.signIn("alice", "alicepw");
        // Seeing the toast and the static flag shows that the whole sign-in path ran, not only
        // that the activity started.
        assertTrue(ShadowToast.showedToast(messages.getString(R.string.login_success)));
        assertTrue(Util.m_loggedIn);
        assertEquals(1, ServerManager.getUserID());
        // A fresh sign-in screen shows that the name and password were stored and are read back
        // into the form.
        IMVUActivityLogin again = Robolectric.buildActivity(IMVUActivityLogin.class).setup().get();
        assertEquals("alice", text(again, R.id.login_name));
        assertEquals("alicepw", text(again, R.id.password));
    }

    @Test
    public void wrongPasswordSaysSoAndStays() {
        IMVUActivityLogin login = TestSupport.typeSignIn("alice", "nope");
        String failed = RuntimeEnvironment.getApplication().getString(R.string.login_failed);
        // The answer comes from background work, so the looper is pumped until the latest toast is
        // the failure text.
        TestSupport.await("login_failed", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void noNetworkShowsTheAlert() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection, so the alert is expected before
        // any activity starts.
        shadowOf(cm).setActiveNetworkInfo(null);
        IMVUActivityLogin login = TestSupport.typeSignIn("alice", "alicepw");
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(login.getString(R.string.no_internet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void swipeAndHomeOpenTheSlideMenuAndEachEntryItsScreen() {
        MessagesActivity a = TestSupport.signIn("alice", "alicepw");
        // The first child of the content frame receives the raw touch events for the swipe.
        View overlay = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // A drag along y=300 from x=20 to x=300 over 80 ms, with the down time t shared by all
        // three events, is a rightward swipe.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 300, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 150, 300, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 300, 300, 0));
        // An entry is found only while the menu is attached, so this proves that the swipe opened
        // it.
        assertNotNull("swipe right opens the menu", slideEntry(a, R.id.friends));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf(a).clearNextStartedActivities(); // the touches also reached the list below

        // Each row pairs an item id with the simple class name of the activity it should start.
        // Requests and friends both start FriendActivity; only requests sets the friendinvite
        // extra.
        Object[][] entries = {
            { R.id.profile, "ProfileActivity" }, { R.id.pulse, "PulseActivity" },
            { R.id.messages, "MessagesActivity" }, { R.id.chat, "ChatActivity" },
            { R.id.requests, "FriendActivity" }, { R.id.friends, "FriendActivity" },
            { R.id.birthdays, "BirthdayActivity" }, { R.id.outfit, "DOCActivity" },
            { R.id.news, "NewsActivity" } };
        // Tapping an entry hides the menu, so pick reopens it through home on every pass.
        for (Object[] e : entries) {
            pick(a, (Integer) e[0]);
            // getNextStartedActivity removes the intent it returns, so each check sees only the
            // intent from this pick.
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals("com.valneno.imvu2go." + e[1], i.getComponent().getClassName());
            if ((Integer) e[0] == R.id.requests)
                assertTrue(i.getBooleanExtra("friendinvite", false));
        }
        pick(a, R.id.feedback);
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        pick(a, R.id.rate);
        assertEquals("market", shadowOf(a).getNextStartedActivity().getData().getScheme());
    }

    /**
     * Picking availability is expected to open a dialog; its list is then searched for in that
     * dialog's window.
     */
    private static ListView availabilityList(Activity a) {
        pick(a, R.id.availability);
        return findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * Depth-first search that returns the first ListView in pre-order, or null if the tree has
     * none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView)
            return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null)
                    return l;
            }
        return null;
    }

    @Test
    public void availabilityIsStoredOnTheServerAndMarkedNextTime() {
        MessagesActivity a = TestSupport.signIn("lena", "lenapw");
        ListView list = availabilityList(a);
        // Position 2 is the row that the later checks expect to read as Away.
        int away = 2;
        // The position and the row id are both passed as 2.
        list.performItemClick(list.getChildAt(away), away, away);
        // The menu click only sends the request; the value on the self friend changes once the
        // server answers.
        TestSupport.await("availability Away", () -> "Away".equals(ServerManager.getSelfAsFriend().availability));
        // Reopening the dialog builds a new adapter, which should mark the stored choice as
        // selected.
        OptionsAdapter marked = (OptionsAdapter) availabilityList(a).getAdapter();
        assertEquals(a.getString(R.string.away), marked.getSelected());
        // the server kept it: the next sign-in's preferences carry it
        TestSupport.signIn("lena", "lenapw");
        assertEquals("Away", ServerManager.m_prefs.get("client.availability"));
    }

    @Test
    public void availabilityChoicesAreTheSignedInUsers() {
        // lena is a creator, kurt not
        assertEquals(6, availabilityList(TestSupport.signIn("lena", "lenapw")).getAdapter().getCount());
        assertEquals(5, availabilityList(TestSupport.signIn("kurt", "kurtpw")).getAdapter().getCount());
    }

    @Test
    public void aWrongAuthHeaderIsRefused() throws Exception {
        MessagesActivity a = TestSupport.signIn("lena", "lenapw");
        // The private static key is swapped through reflection to make the request's auth wrong;
        // finally puts the old value back even if an assertion fails.
        Field key = ServerManager.class.getDeclaredField("m_securityKey");
        key.setAccessible(true);
        Object good = key.get(null);
        key.set(null, "not-the-key");
        try {
            // Presetting Default means that a refused request leaves a value that can be told
            // apart from the one requested.
            ServerManager.getSelfAsFriend().availability = "Default";
            ServerManager.getInstance(a).setAvailability("DoNotDisturb");
            String trouble = a.getString(R.string.server_trouble);
            TestSupport.await("server_trouble", () -> trouble.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("Default", ServerManager.getSelfAsFriend().availability);
        } finally {
            key.set(null, good);
        }
    }

    @Test
    public void logOutReturnsToSignInWithoutThePasswordAndEndsTheOldScreens() {
        // The old screen is built from the intent that the sign-in started, and it is kept in a
        // controller so its lifecycle can be driven later.
        ActivityController<MessagesActivity> old = Robolectric.buildActivity(MessagesActivity.class,
                TestSupport.started(TestSupport.typeSignIn("lena", "lenapw"))).setup();
        pick(old.get(), R.id.logout);
        Intent i = shadowOf(old.get()).getNextStartedActivity();
        assertEquals(IMVUActivityLogin.class.getName(), i.getComponent().getClassName());
        // CLEAR_TOP is what lets the sign-in screen end the activities above it.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(!Util.m_loggedIn);
        IMVUActivityLogin login = TestSupport.open(IMVUActivityLogin.class, i);
        assertEquals("lena", text(login, R.id.login_name));
        // The name is kept for the next sign-in, but the password field must come back empty.
        assertEquals("", text(login, R.id.password));
        // Bringing the old screen back through the lifecycle should make it finish itself, since
        // the user is now logged out.
        old.pause().stop().restart().start().resume();
        assertTrue(old.get().isFinishing());
    }

    @Test
    public void aRequestCutOffByANetworkLossIsStillAnswered() throws Exception {
        ServerManager sm = ServerManager.getInstance(TestSupport.signIn("lena", "lenapw"));
        // The client's first callArray throws a wrapped UnknownHostException, as a dropped network
        // would; every later call goes through to super.
        sm.releaseXMLRPC(new XMLRPCClient(new URL(ServerManager.USER_SERVER), 32) {
            boolean lost = true;

            @Override
            public Object callArray(String method, Object[] params) throws XMLRPCException {
                if (lost) {
                    lost = false;
                    throw new XMLRPCException(new UnknownHostException("secure.avatarchat.example"));
                }
                return super.callArray(method, params);
            }
        });
        // A one-element array lets the anonymous listener write the result. It starts as "none" so
        // that the later null check waits until receiveResult has stored null.
        Object[] answer = { "none" };
        sm.queueRequest("test.getBuddyState", new Object[] { 0 }, new ServerManager.ServerResultListener() {
            public void receiveResult(Object result, String request) {
                answer[0] = result;
            }
        });
        TestSupport.await("the answer", () -> answer[0] == null);
    }

    @Test
    public void aRecreatedSignInScreenIsLetGo() {
        Robolectric.buildActivity(IMVUActivityLogin.class).setup(); // the server threads keep the first screen's manager
        ActivityController<IMVUActivityLogin> c = Robolectric.buildActivity(IMVUActivityLogin.class).setup();
        // Only a weak reference is kept, so the test itself does not hold the old activity alive.
        WeakReference<IMVUActivityLogin> old = new WeakReference<>(c.get());
        c.recreate();
        // Collection is asked for on each poll; await fails after 20 s if the old screen is still
        // reachable.
        TestSupport.await("the old screen let go", () -> {
            System.gc();
            return old.get() == null;
        });
    }
}
