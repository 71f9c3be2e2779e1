package com.valneno.imvu2go;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.gesture.GestureOverlayView;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.UserDictionary;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.coboltforge.slidemenu.SlideMenu;
import com.coboltforge.slidemenu.SlideMenuInterface;
import com.flurry.android.FlurryAgent;

/**
 * Base activity: wraps the content view in a swipe detector for the slide menu, tracks the resumed
 * instance in a static field, and finishes itself when the stack id changes.
 */
public class IMVUFragmentActivity extends SherlockFragmentActivity implements
    SlideMenuInterface.OnSlideMenuItemClickListener
{
    public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

    private static final String TAG = "IMVU2Go.IMVUFragmentActivity";

    private static IMVUFragmentActivity m_currentActivity = null;
    private static Object m_caLock = new Object();
    
    //Stack id allows us to end any active activities if we start a new stack by going through the home screen
    private static int m_stackId = 0;
    /**
     * Captured when the instance is constructed; once newStack() bumps the static counter, this
     * activity no longer matches and finishes itself at its next lifecycle callback.
     */
    private int m_ourStack = m_stackId;
    
    /**
     * Called when a new stack starts from the home screen; every activity created before the call
     * sees a mismatched stack id and finishes.
     */
    public static void newStack() {
        m_stackId++;
    }
    
    /**
     * True only when the layout contains R.id.details and that view is VISIBLE; a missing view or
     * an INVISIBLE or GONE one gives false.
     */
    static boolean queryDetailsFrame(Activity activity)
    {
        View detailsFrame = activity.findViewById(R.id.details);
        return detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onSlideMenuItemClick(int id)
    {
        Intent i;
        switch (id)
        {
        case R.id.rate:
        {
            // The market: scheme needs a store app; when none is installed, the catch below shows
            // a toast instead of crashing.
            Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(goToMarket);
            }
            catch (ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(), "Couldn't launch the market",
                        Toast.LENGTH_LONG).show();
            }
            // Logged whether or not the store launch succeeded.
            FlurryAgent.logEvent("Rate_Menu_Selected", ServerManager.getFlurryParams());
            break;
        }
        case R.id.feedback:
        {
            int screenLayout = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            String url = "https://feedback.example/forums/app";
            Uri uriUrl = Uri.parse(url);
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
            // No ActivityNotFoundException handling here, unlike the rate case; a device with no
            // browser throws out of this handler.
            startActivity(launchBrowser);
            FlurryAgent.logEvent("Feedback_Menu_Selected", ServerManager.getFlurryParams());
            break;
        }
        case R.id.profile:
            i = new Intent();
            i.setClassName("com.valneno.imvu2go", "com.valneno.imvu2go.ProfileActivity");
            i.setAction(Intent.ACTION_VIEW);
            i.putExtras(new Bundle());
            startActivity(i);
            FlurryAgent.logEvent("Profile_Menu_Selected", ServerManager.getFlurryParams());
            break;
        case R.id.pulse:
            startActivity("PulseActivity");
            FlurryAgent.logEvent("Pulse_Menu_Selected", ServerManager.getFlurryParams());
            break;
        case R.id.messages:
            startActivity("MessagesActivity");
            FlurryAgent.logEvent("Messages_Menu_Selected", ServerManager.getFlurryParams());
            break;
        case R.id.chat:
            startActivity("ChatActivity");
            FlurryAgent.logEvent("Chat_Menu_Selected", ServerManager.getFlurryParams());
            break;
        case R.id.requests:
        {
            Intent reqintent = new Intent();
            reqintent.setClassName("com.valneno.imvu2go", "com.valneno.imvu2go.FriendActivity");
            reqintent.putExtra("friendinvite", true);
            startActivity(reqintent);
            FlurryAgent.logEvent("Requests_Menu_Selected", ServerManager.getFlurryParams());
            break;
        }
        case R.id.friends:
            Intent friendIntent = new Intent();
            friendIntent.setClassName("com.valneno.imvu2go", "com.valneno.imvu2go.FriendActivity");
            startActivity(friendIntent);
            FlurryAgent.logEvent("Friends_Menu_Selected", ServerManager.getFlurryParams());
            break;
        case R.id.birthdays:
            startActivity("BirthdayActivity");
            FlurryAgent.logEvent("Birthdays_Menu_Selected", ServerManager.getFlurryParams());
            break;
        // This is the only menu entry with no Flurry event.
        case R.id.outfit:
            startActivity("DOCActivity");
            break;
        case R.id.news:
            startActivity("NewsActivity");
            FlurryAgent.logEvent("News_Menu_Selected", ServerManager.getFlurryParams());
            break;
        case R.id.availability:
            doAvailability();
            FlurryAgent.logEvent("Availability_Menu_Selected", ServerManager.getFlurryParams());
            break;
        case R.id.logout:
        {
            // Cleared before logout so the invite polling loop and pending invite callbacks stop
            // acting on this session.
            Util.m_loggedIn = false;
            ServerManager.logout();
            Intent loginIntent = new Intent();
            loginIntent.setClassName("com.valneno.imvu2go", "com.valneno.imvu2go.IMVUActivityLogin");
            // CLEAR_TOP drops activities above an existing login activity in the task, so back
            // does not return to logged-in screens.
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginIntent);
            FlurryAgent.logEvent("Logout_Menu_Selected", ServerManager.getFlurryParams());
            break;
        }
        default:
            break;
        }
    }

    private static final ViewGroup.LayoutParams m_wholeWindow = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    protected SlideMenu m_slideMenu;
    protected boolean m_gestureEnabled = true;
    protected boolean m_showSlideMenu = true;

    private static final int SWIPE_MINIMUM_DISTANCE = 120;
    private static final int SWIPE_MAXIMUM_ERROR = 250;
    private static final int SWIPE_MINIMUM_VELOCITY = 200;
    
    /**
     * Returns a GestureOverlayView holding v at full size; callers must use the returned view,
     * because v is now its child.
     */
    public View attachToView(View v) {
        GestureDetector.SimpleOnGestureListener ogl = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                boolean result = false;
                if (m_gestureEnabled) {
                    // A fling is ignored if it drifts more than 250px vertically or travels less
                    // than 120px horizontally.
                    if ((Math.abs(e1.getY() - e2.getY()) > SWIPE_MAXIMUM_ERROR)
                            || (Math.abs(e1.getX() - e2.getX()) < SWIPE_MINIMUM_DISTANCE)) {
                        // Disregard -- moving too vertically or too short
                    } else {
                        float absX = Math.abs(velocityX);
                        float absY = Math.abs(velocityY);
                        // Needs horizontal speed over twice the vertical speed and above 200px/s;
                        // e.g. vx=500, vy=200 passes, while vx=300, vy=200 fails because 300 <
                        // 400.
                        if (absX > absY * 2 && absX > SWIPE_MINIMUM_VELOCITY) {
                            // A positive velocity is a left-to-right swipe, which opens the menu;
                            // a right-to-left swipe closes it.
                            if (velocityX > 0) {
                                // Open it if not shown
                                if (!m_slideMenu.getMenuIsShown()) {
                                    m_slideMenu.show();
                                    result = true;
                                }
                            }
                            else {
                                // Close it if not hidden
                                if (m_slideMenu.getMenuIsShown()) {
                                    m_slideMenu.hide();
                                    result = true;
                                }
                            }
                        }
                    }
                }
                return result;
            }
        };
        final GestureDetectorCompat gdc = new GestureDetectorCompat(this, ogl);
        GestureOverlayView gov = new GestureOverlayView(this);
        gov.addView(v, m_wholeWindow);
        // Every overlay callback forwards the raw event so the GestureDetector sees the whole
        // down/move/up sequence it needs to detect a fling.
        gov.addOnGestureListener(new GestureOverlayView.OnGestureListener() {
            @Override
            public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
                gdc.onTouchEvent(event);
            }
            @Override
            public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
                gdc.onTouchEvent(event);
            }
            @Override
            public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
                gdc.onTouchEvent(event);
            }
            @Override
            public void onGesture(GestureOverlayView overlay, MotionEvent event) {
                gdc.onTouchEvent(event);
            }
        });
        // Hides the gesture stroke the overlay would otherwise draw over the content.
        gov.setGestureVisible(false);
        return gov;
    }
    
    @Override
    public void setContentView(View v, ViewGroup.LayoutParams params) {
        if (params != null) {
            // Every content view goes through attachToView, so swipes work on all subclasses
            // without extra code.
            super.setContentView(attachToView(v), params);
        }
        else {
            super.setContentView(attachToView(v));
        }
    }
    
    /**
     * Added views are not wrapped, so swipes over them are not detected.
     */
    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        super.addContentView(view, params);
    }

    public void setContentView(int layoutResID) {
        // Inflating with a null parent drops the layout root's own layout params; the view is then
        // given full-window params instead.
        this.setContentView(this.getLayoutInflater().inflate(layoutResID, null));
    }

    public void setContentView(View view) {
        this.setContentView(view, m_wholeWindow);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishes stale instances straight away; this check is repeated in onStart, onResume,
        // onRestart and onAttachedToWindow.
        if (m_ourStack != m_stackId)
            finish();
        else {
            // API 16 and later use the locale-taking addWord overload; older devices use the
            // shortcut-less form, and any failure there is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                UserDictionary.Words.addWord(this, "IMVU", 1, null, null);
            else 
            try {
                UserDictionary.Words.addWord(this, "IMVU", 1, UserDictionary.Words.LOCALE_TYPE_ALL);
            }
            catch (Exception e) {
                //Do nothing
            }
            
            synchronized (m_caLock) {
                m_currentActivity = this;
            }
            // Util.init returning false counts as a first start, and this activity finishes before
            // setting up any UI.
            boolean firstStart = !Util.init(this);
            if (firstStart)
                finish();
            else {
                setContentView(R.layout.activity_imvu);

                m_slideMenu = (SlideMenu) findViewById(R.id.slideMenu);
                // Must follow setContentView, because findViewById only finds the menu once the
                // layout is inflated.
                m_slideMenu.init(this, R.menu.slide, this, 333);

                ActionBar actionBar = getSupportActionBar();
                int mask = ActionBar.DISPLAY_SHOW_HOME;
                actionBar.setDisplayOptions(mask, mask);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button opens the slide menu only when the superclass did not handle it and
        // m_showSlideMenu is set; otherwise false is returned.
        if (!super.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
            case android.R.id.home:
                if (m_showSlideMenu) {
                    m_slideMenu.show();
                    return true;
                }
                else
                    break;
            }
        }
        return false;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.imvu, menu);
        return true;
    }

    /**
     * bringToFront is not used; the target is always launched with NEW_TASK.
     */
    public void startActivity(String name, boolean bringToFront) {
        Intent i = new Intent();
        i.setClassName("com.valneno.imvu2go", "com.valneno.imvu2go." + name);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }
    
    public void startActivity(String name) {
        startActivity(name, true);
    }
    
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Set in onPostResume, so getActive() reports the activity only once it is fully resumed.
        synchronized (m_caLock) {
            m_currentActivity = this;
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        synchronized (m_caLock) {
            // Cleared only when this instance still owns the slot, so a pause after another
            // activity has resumed does not wipe that activity out.
            if (m_currentActivity == this)
                m_currentActivity = null;
        }
    }
    
    /**
     * Read without the lock; callers that need a stable value should synchronize on
     * getActiveLock().
     */
    static IMVUFragmentActivity getActive() {
        return m_currentActivity;
    }
    
    static Object getActiveLock() {
        return m_caLock;
    }

    class Available extends Option {
        String serverName;
        Available(int i, String t, String sn) {
            super(i, t);
            serverName = sn;
        }
    }

    /**
     * Built once per activity from the signed-in user's age and creator status; a new sign-in
     * starts new activities, so another user gets their own choices.
     */
    Available[] m_availOptions = null;
    void doAvailability() {
        if (m_availOptions == null) {
            Resources r = getResources();
            Friend self = ServerManager.getSelfAsFriend();
            int count = 5;
            // Creators get a sixth "Creating" entry; the array size must match the indexes filled
            // in below.
            if (self.isCreator)
                count++;
            m_availOptions = new Available[count];
            m_availOptions[0] = new Available(R.drawable.avail_avail, r.getString(R.string.available), "Default");
            m_availOptions[1] = new Available(R.drawable.avail_friends, r.getString(R.string.avail_friends), "BuddiesOnly");
            m_availOptions[2] = new Available(R.drawable.avail_away, r.getString(R.string.away), "Away");
            // Slot 3 depends on age: AdultsOnly at 18 or over, TeensOnly under 18.
            if (self.age >= 18)
                m_availOptions[3] = new Available(R.drawable.avail_adult, r.getString(R.string.adults), "AdultsOnly");
            else
                m_availOptions[3] = new Available(R.drawable.avail_teen, r.getString(R.string.teens), "TeensOnly");
            m_availOptions[4] = new Available(R.drawable.avail_dnd, r.getString(R.string.dnd), "DoNotDisturb");
            if (self.isCreator)
                m_availOptions[5] = new Available(R.drawable.avail_creating, r.getString(R.string.creating), "Creating");
        }

        final Dialog d = new Dialog(this);
        d.setTitle(R.string.availability);

        ListView lv = new ListView(this);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Util.dismiss(d);
                // The list position indexes m_availOptions directly, so the adapter's order must
                // match the array's.
                ServerManager.getInstance(IMVUFragmentActivity.this).setAvailability(m_availOptions[position].serverName);
            }
        });

        OptionsAdapter oa = new OptionsAdapter(this);
        String current = ServerManager.getSelfAsFriend().availability;
        if (current != null) {
            // Maps the server availability name to its display text, compared without regard to
            // case; an unmatched name is passed to setSelected unchanged.
            for (int i = 0; i < m_availOptions.length; i++) {
                if (current.equalsIgnoreCase(m_availOptions[i].serverName)) {
                    current = m_availOptions[i].text;
                    break;
                }
            }
            oa.setSelected(current);
        }
        oa.setOptions(m_availOptions);
        lv.setAdapter(oa);

        d.setContentView(lv);
        d.show();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Paired with onStartSession in onStart.
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if (m_ourStack != m_stackId)
            finish();
        else {
            // Stale instances never start a session.
            FlurryAgent.onStartSession(this, FLURRY_API_KEY);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (m_ourStack != m_stackId)
            finish();
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        if (m_ourStack != m_stackId)
            finish();
    }
    
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (m_ourStack != m_stackId)
            finish();
    }
}
