/*
 * Holds process-wide state that the screens share: the database wrapper, the bitmap cache, the
 * sign-in and connection-loss flags and an application context. It also holds small independent
 * helpers. init creates the database and cache on its first call and afterwards only points the
 * cache at the current activity. connectedToInternet depends on init having stored the context.
 * The other helpers cover dialogs, error logging, server date text, relative ages, HTML stripping,
 * MD5 hex digests and whole-file reads.
 */
package com.valneno.imvu2go;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shared state (database, bitmap cache, sign-in flags) and small helpers used by every screen.
 */
public class Util {
    private static final String TAG = "imvu2go.Util";

    public static SaveData m_saveData = null;
    public static BitmapCache m_cache = null;
    public static boolean m_loggedIn = false;
    /** Set once a lost connection has been shown; sign-in clears it. */
    public static boolean m_lossReported = false;

    /**
     * Set by init from the application context, so this static field does not hold a screen
     * object; connectedToInternet returns false while it is null.
     */
    private static Context m_context = null;

    private static final String SERVER_DATE = "yyyy-MM-dd HH:mm:ss";
    private static final String SERVER_DAY = "yyyy-MM-dd";

    /**
     * Makes the database and bitmap cache on the first call; later calls hand the cache the new
     * activity. Returns true when both are ready.
     */
    public static boolean init(Activity activity) {
        // Assigned on every call; the application context is the same object for the whole
        // process.
        m_context = activity.getApplicationContext();
        if (m_saveData == null) {
            m_saveData = new SaveData(m_context);
        }
        if (m_cache == null) {
            m_cache = new BitmapCache(activity);
        } else {
            // Later activities reuse the existing cache and only hand it the activity now in
            // front.
            m_cache.setActivity(activity);
        }
        return m_saveData != null && m_cache != null;
    }

    public static void dismiss(DialogInterface dialog) {
        // A null dialog is accepted and ignored.
        if (dialog == null)
            return;
        try {
            dialog.dismiss();
        } catch (Exception e) {
            // the window may already be gone with its activity
            Log.w(TAG, "dismiss failed: " + e.getMessage());
        }
    }

    public static void simpleAlert(Context context, int title, int message, int button,
            Integer cancelButton, DialogInterface.OnClickListener listener) {
        if (context == null)
            return;
        // Resolves the message resource here and passes the text on, so both overloads build the
        // same dialog.
        simpleAlert(context, title, context.getString(message), button, cancelButton, listener);
    }

    /**
     * An alert with one button whose listener is the last argument; a non-null cancelButton adds
     * a second button that only closes the alert.
     */
    public static void simpleAlert(Context context, int title, String message, int button,
            Integer cancelButton, DialogInterface.OnClickListener listener) {
        if (context == null)
            return;
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(title).setMessage(message);
        b.setPositiveButton(button, listener);
        // The second button has no listener, so pressing it only closes the dialog.
        if (cancelButton != null)
            b.setNegativeButton(cancelButton, null);
        b.create().show();
    }

    public static void lostConnection(Activity activity) {
        lostConnection(activity, R.string.no_internet_details);
    }

    /**
     * Tells the user once that the connection was lost and goes back to sign-in. Callable from
     * any thread; with no activity at hand the loss is only marked.
     */
    public static void lostConnection(Activity activity, final int message) {
        // The check and the set run under the class lock, so when several threads lose the
        // connection at once only the first goes on to report it.
        synchronized (Util.class) {
            if (m_lossReported)
                return;
            m_lossReported = true;
        }
        // Falls back to the activity in front; with none, the flag stays set and nothing is shown,
        // so later losses stay silent until sign-in clears the flag.
        final Activity a = activity != null ? activity : IMVUFragmentActivity.getActive();
        if (a == null)
            return;
        // The toast and the activity start run on the UI thread, since callers may be on network
        // threads.
        a.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(a, message, Toast.LENGTH_LONG).show();
                // On the sign-in screen only the toast is shown; elsewhere the session is dropped
                // and sign-in is brought back.
                if (!(a instanceof IMVUActivityLogin)) {
                    ServerManager.softLogout();
                    Intent i = new Intent();
                    i.setClassName("com.valneno.imvu2go", "com.valneno.imvu2go.IMVUActivityLogin");
                    // CLEAR_TOP closes any activities stacked above an existing sign-in screen
                    // instead of adding a second one.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    a.startActivity(i);
                }
            }
        });
    }

    /**
     * The network answered with a web page instead of data (e.g. a provider's sign-in page).
     */
    public static void providerWarning(Activity activity) {
        simpleAlert(activity, R.string.no_internet, R.string.no_internet_details, android.R.string.ok, null, null);
    }

    public static void onError(String tag, String message, String kind) {
        // Logs locally and sends the same tag, message and kind to FlurryAgent's error report.
        Log.e(tag, kind + ": " + message);
        FlurryAgent.onError(tag, message, kind);
    }

    public static void onError(Activity activity, String tag, String message, String kind) {
        onError(tag, message, kind);
    }

    private static SimpleDateFormat serverFormat(String pattern) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe; Locale.US
        // and UTC keep the text independent of the device's locale and zone.
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    /**
     * Reads the server's "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" (UTC); null when neither fits.
     */
    public static Date parseDate(String s) {
        if (s == null)
            return null;
        try {
            // parse(String) reads from the start and ignores trailing text, so a full timestamp
            // stops here. A day-only string fails for lack of the time and is retried with the day
            // pattern, giving midnight UTC of that day.
            return serverFormat(SERVER_DATE).parse(s);
        } catch (ParseException e) {
            try {
                return serverFormat(SERVER_DAY).parse(s);
            } catch (ParseException e2) {
                return null;
            }
        }
    }

    public static String getServerDate(Date date) {
        // Writes the first pattern parseDate tries, in UTC, so the text parses back to the same
        // second; milliseconds are dropped.
        return serverFormat(SERVER_DATE).format(date);
    }

    private static String ago(long n, String unit) {
        // Adds "s" to every count but 1: 1 gives "1 minute ago", 2 gives "2 minutes ago", and 0
        // also gets the "s".
        return n + " " + unit + (n == 1 ? "" : "s") + " ago";
    }

    public static String howLongAgo(Date date) {
        if (date == null)
            return "";
        // Integer division truncates to whole minutes; a date in the future gives zero or a
        // negative count and so falls into "just now".
        long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
        if (minutes < 1)
            return "just now";
        if (minutes < 60)
            return ago(minutes, "minute");
        // Each step truncates: 90 minutes give "1 hour ago", 47 hours give "1 day ago".
        long hours = minutes / 60;
        if (hours < 24)
            return ago(hours, "hour");
        long days = hours / 24;
        if (days < 30)
            return ago(days, "day");
        // Months count as 30 days and years as 365: 45 days give "1 month ago", 364 days "12
        // months ago", 400 days "1 year ago".
        if (days < 365)
            return ago(days / 30, "month");
        return ago(days / 365, "year");
    }

    public static String stripHTML(String html) {
        if (html == null)
            return "";
        // Html.fromHtml turns markup into plain text and decodes entities; trim removes the
        // whitespace left around block tags.
        return Html.fromHtml(html).toString().trim();
    }

    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(32);
            for (byte b : digest) {
                // Masking with 0xff stops negative bytes from being sign-extended. "%02x" gives
                // two lowercase digits per byte, so byte -1 becomes "ff" and 16 bytes make 32
                // characters.
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure, including a missing algorithm or encoding, surfaces as an unchecked
            // exception.
            throw new RuntimeException("MD5 failed: " + e.getMessage());
        }
    }

    public static String readFile(File f) {
        InputStream in = null;
        try {
            in = new FileInputStream(f);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at end of file; each chunk is copied into memory, so the whole file
            // is held at once.
            while ((count = in.read(buffer)) >= 0) {
                out.write(buffer, 0, count);
            }
            // Decoding happens once, after all bytes are read, so a multi-byte character split
            // between chunks still decodes correctly.
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "readFile failed: " + f + " " + e.getMessage());
            // Callers get null rather than an exception for a missing or unreadable file.
            return null;
        } finally {
            // The stream is closed on every path; a failing close is ignored because the read has
            // already succeeded or failed.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    public static boolean connectedToInternet() {
        if (m_context == null)
            return false;
        ConnectivityManager cm = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No active network, or one not yet connected, counts as offline.
        return info != null && info.isConnected();
    }
}
