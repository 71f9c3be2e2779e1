/*
 * Routes the app's server traffic. XML-RPC calls to a user endpoint and a chat endpoint run on a
 * fixed set of static worker threads, while plain HTTP gets and posts go through HttpDownload. A
 * public helper checks a pooled client out, adds a ServerRequest to the priority or regular queue
 * and releases one semaphore permit; a worker takes the permit, prefers the priority queue, signs
 * the call once a user id is known, retries, returns the client to its pool and posts the result
 * to the listener on the UI thread. Queues, pools, threads and login state are static, so every
 * per-activity instance shares them, and requests queued before login completes go out without the
 * user headers. Chat keep-alive, participant watching and message polling loop on their own until
 * the active chat room or active activity changes.
 */
package com.valneno.imvu2go;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.valneno.client.imq.IMQSubscriptionManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Scanner;
import java.util.Set;
import java.util.Stack;
import java.util.WeakHashMap;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.timroes.axmlrpc.Call;
import org.timroes.axmlrpc.XMLRPCClient;
import org.timroes.axmlrpc.XMLRPCException;
import org.timroes.axmlrpc.XMLRPCServerException;
import org.timroes.base64.Base64;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * ServerManager is the central crossroads for communicating with IMVU. It
 * encapsulates server communication and provides results through callbacks.
 * There usually should be one of these per major activity (aka one per screen).
 * It uses a thread queue to ensure that no server requests block, and allows
 * for higher priority requests to happen more quickly.
 */
public class ServerManager {

    /**
     * Maps each activity to its manager. Weak keys let a finished activity be collected, and the
     * values are weak references because a strongly held manager keeps its activity reachable
     * through m_activity, which would pin the key forever.
     */
    private static final Map<Activity, WeakReference<ServerManager>> m_activeManagers = new WeakHashMap<Activity, WeakReference<ServerManager>>();
    /**
     * Lock for m_activeManagers, since a WeakHashMap is not synchronized and getInstance and the
     * constructor can run on different threads.
     */
    private static final Object m_amLock = new Object();

    /**
     * Chat delay in milliseconds: 250 until LoginListener replaces it with the server's configured
     * value in seconds times 1000.
     */
    public static int getChatDelay() {
        return m_chatDelay;
    }

    /**
     * Hands out a client for the user endpoint, popping a pooled one if any and otherwise creating
     * a new one outside the lock. Every client handed out must come back through releaseXMLRPC;
     * the worker does this after each request it runs.
     */
    XMLRPCClient getUserServer() {
        synchronized (m_userServerClientPool) {
            if (!m_userServerClientPool.empty())
                return m_userServerClientPool.pop();
        }

        return new XMLRPCClient(m_userServerURL, 32);
    }

    /**
     * Same as getUserServer, but for the chat endpoint and its own pool.
     */
    XMLRPCClient getChatServer() {
        synchronized (m_chatServerClientPool) {
            if (!m_chatServerClientPool.empty())
                return m_chatServerClientPool.pop();
        }

        return new XMLRPCClient(m_chatServerURL, 32);
    }

    /**
     * Picks the pool by the client's URL, so any client whose URL is not the user endpoint lands
     * in the chat pool. Custom headers stay set on a pooled client, which is why the worker sets
     * or removes them again before each call.
     */
    void releaseXMLRPC(XMLRPCClient xmlrpc) {
        if (xmlrpc.getURL().equals(m_userServerURL)) {
            synchronized (m_userServerClientPool) {
                m_userServerClientPool.push(xmlrpc);
            }
        } else {
            synchronized (m_chatServerClientPool) {
                m_chatServerClientPool.push(xmlrpc);
            }
        }
    }

    /**
     * Parses the blog RSS feed into a DOM Document on its own thread and hands it to the listener.
     */
    class RSSReader extends Thread {
        ServerResultListener m_listener;

        RSSReader(ServerResultListener listener) {
            m_listener = listener;
        }

        @Override
        public void run() {
            // Stays null if parsing fails, so the listener then receives null; the listener runs
            // on this reader thread, not the UI thread.
            Document document = null;
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            builderFactory.setNamespaceAware(true);
            try {
                // External general and parameter entities are switched off so the feed cannot make
                // the parser fetch or inline outside content; a parser that rejects either feature
                // throws, and parsing then goes ahead with its defaults.
                builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // parser does not support these features; parse with its defaults
            }
            try {
                document = builderFactory.newDocumentBuilder().parse(ServerManager.IMVU_RSS_SERVER);
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            }
            // Called exactly once per reader, with an empty request name.
            m_listener.receiveResult(document, "");
        }
    }

    /**
     * Endpoint URLs, rebuilt by every constructor; releaseXMLRPC compares against m_userServerURL
     * to choose a pool.
     */
    private static URL m_userServerURL;
    private static URL m_chatServerURL;

    /**
     * Idle client pools. Each constructor replaces both with empty stacks, so clients pooled under
     * an earlier manager are not handed out again.
     */
    private static Stack<XMLRPCClient> m_userServerClientPool;
    private static Stack<XMLRPCClient> m_chatServerClientPool;

    /**
     * Session credentials shared by every manager: login and LoginListener set them, logout and
     * softLogout clear them.
     */
    private static String m_username;
    private static String m_password;
    private static int m_userID;
    private static String m_securityKey;
    public static String m_buyModalURI;

    private static Map<String, Object> m_userLoginInfo;

    /**
     * Counts queued requests across both queues. Each queue method releases one permit after
     * adding its request and each worker acquires one per request it takes; starting at zero makes
     * workers block until work arrives.
     */
    private static Semaphore m_serverSemaphore = new Semaphore(0);
    /**
     * Regular FIFO queue shared by user and chat calls; LinkedList is not thread-safe, so every
     * access locks on the queue object itself.
     */
    private static Queue<ServerRequest> m_requestQueue = new LinkedList<ServerRequest>();
    /**
     * Polled before m_requestQueue, so login and other priority calls overtake waiting regular
     * calls, though not calls a worker is already running.
     */
    private static Queue<ServerRequest> m_priorityRequestQueue = new LinkedList<ServerRequest>();

    private static int m_chatDelay = 250;

    /**
     * At most this many XML-RPC calls run at the same time across the whole app.
     */
    static public final int SERVER_THREADS = 5;
    /**
     * Attempts per request in the worker's retry loop, which stops early at the first non-null
     * result.
     */
    static public final int RETRIES = 5;
    /**
     * Static so the workers are shared: the constructor starts threads only for empty slots, so
     * they start once per process.
     */
    private static ServerThread[] m_thread = new ServerThread[SERVER_THREADS];

    /**
     * Chat text starting with any of these prefixes is treated as a command by chatIsSystemMessage
     * and is not shown as a line of chat. Matching is a case-sensitive prefix test, hence the
     * separate spellings of the hi-res entries.
     */
    public static final String[] CHAT_SYSTEM_MESSAGE_PREFIXES = new String[] { "*boot",
            "*msg", "*seat", "*snap", "*uploadSnap",
            "*hiResSnap", "*hiressnap", "*hiResNoBg", "*hiResnobg", "*hiresnobg",
            "*putOn", "*use",
            "*putOnOutfit", 
            "*takeOff", "*remove",
            "*removeMood", "*resume",
            "*accept",
            "*uid",
            "*imvu:"
            };

    /**
     * XML-RPC endpoint for account calls; queueRequest and queuePriorityRequest, and therefore
     * login, send here.
     */
    public static final String USER_SERVER = "https://secure.avatarchat.example/api/xmlrpc/client.php";
    /**
     * XML-RPC endpoint for every chat.* call built by queueChatRequest.
     */
    public static final String CHAT_REQUEST_SERVER = "http://chat.avatarchat.example/catalog/skudb/chat.php";
    public static final String PULSE_SHARE_SERVER = "http://www.avatarchat.example/api/pulse_share.php";
    public static final String AVATAR_IMAGE_SERVER = "http://www.avatarchat.example/api/mobile/avatar_image.php";
    public static final String MESSAGE_SERVER = "http://www.avatarchat.example/api/messages.php?";
    public static final String BIRTHDAY_SERVER = "http://www.avatarchat.example/api/upcoming_birthdays.php";
    public static final String DOC_SERVER = "http://www.avatarchat.example/outfits/contest/service/svc_outfits_contest.php?";
    public static final String GROUP_COMMAND_SERVER = "http://www.avatarchat.example/api/service/groups/group_requests_service.php?";
    public static final String GROUP_REFRESH_SERVER = "http://www.avatarchat.example/api/service/groups/group_requests_service.php";
    public static final String DEFAULT_MALE_IMAGE_URL = "http://www.avatarchat.example/catalog/includes/modules/phpbb2/images/avatars/default_male.gif";
    public static final String DEFAULT_FEMALE_IMAGE_URL = "http://www.avatarchat.example/catalog/includes/modules/phpbb2/images/avatars/default_female.gif";
    public static final String PULSE_QUERY_SERVER = "http://www.avatarchat.example/api/pulse_feed.php?";
    public static final String IMVU_RSS_SERVER = "http://blog.avatarchat.example/feed/";
    public static final String MESSAGE_GIFT_SERVER = "http://www.avatarchat.example/api/message_gifts.php";
    public static final String MESSAGE_COMMAND = "http://www.avatarchat.example/api/messages.php";
    public static final String MESSAGE_INFO_SERVER = "http://www.avatarchat.example/api/service/messaging/send-message-info.php";
    public static final String SEND_MESSAGE = "http://www.avatarchat.example/api/send_message.php";
    public static final String LOG_ABUSE_SERVER = "http://www.avatarchat.example/api/log_abuse.php";
    public static final String AVATAR_CARD_SERVER = "http://client-dynamic.avatarchat.example/api/avatarcard.php?";
    public static final String AVATAR_CARD_COMMAND_SERVER = "http://client-dynamic.avatarchat.example/api/avatarcard.php";
    /**
     * Filled by queryAvatarCard with the card owner's id then the viewer's id; the SELF variant
     * adds edit mode and is used when the two are equal.
     */
    public static final String AVATAR_CARD_SERVER_QUERY = "cid=%d&viewer_cid=%d";
    public static final String AVATAR_CARD_SERVER_QUERY_SELF = "cid=%d&viewer_cid=%d&editmode=1";
    public static final String DOC_VOTE = "http://www.avatarchat.example/api/service/contest/vote.php";

    
    /**
     * Balances and counters from the login result; sendMessage subtracts a gift's cost from
     * m_wealthCredits after the server confirms a send.
     */
    public static long m_wealthCredits;
    public static long m_wealthPredits;
    public static String m_avatarURL;
    public static Integer m_howManyOnline;
    /**
     * Page size for getDOCEntries: each call asks for entries from start through start plus this
     * count.
     */
    public static final int DOC_COUNT = 100;

    public static boolean m_shouldShowMusic = false;

    public static String getUserName() {
        return m_username;
    }

    public static String getPassword() {
        return m_password;
    }

    public static int getUserID() {
        return m_userID;
    }

    /**
     * Part of every signed request, since getAuthHash mixes it into the auth header.
     */
    public static String getSecurityKey() {
        return m_securityKey;
    }

    public static Map<String, Object> getLoginInfo() {
        return m_userLoginInfo;
    }

    /**
     * Full logout: blanks the in-memory password and key and the saved password, then does
     * softLogout's session reset. The username is left as it was.
     */
    public static void logout() {
        m_password = "";
        m_securityKey = "";
        Util.m_saveData.set("password", "");
        softLogout();
    }

    /**
     * Logs out without clearing the saved password.
     */
    public static void softLogout() {
        Util.m_loggedIn = false;
        // With m_userIDString null, workers send later requests without the user id and auth
        // headers.
        m_userIDString = null;
        m_userID = 0;
        IMVUFragmentActivity.newStack();
    }

    /**
     * Avatar image URL for the logged-in user as endpoint/userId/width/height; for example user 42
     * at 100 by 120 ends in /42/100/120. Locale.US keeps the digits ASCII.
     */
    public static String getScaledImageURL(int w, int h) {
        return String.format(Locale.US, "%s/%d/%d/%d", AVATAR_IMAGE_SERVER, m_userID, w, h);

    }

    /**
     * Same format for any user id.
     */
    public static String getScaledImageURL(int user, int w, int h) {
        return String.format(Locale.US, "%s/%d/%d/%d", AVATAR_IMAGE_SERVER, user, w, h);

    }

    /**
     * The logged-in user as a Friend, filled by LoginListener and the avatar card it requests;
     * chat lines sent by m_userID are shown with this object.
     */
    private static Friend m_self = new Friend();

    public static Friend getSelfAsFriend() {
        return m_self;
    }

    /**
     * Callback for every request. XML-RPC results arrive on the UI thread; from the workers, null
     * means no answer (lost connection or every attempt failed) and a String is a server fault
     * message, though each caller decides how to read its result.
     */
    public static abstract class ServerResultListener {
        public abstract void receiveResult(Object result, String request);
    }

    /**
     * User id as text, null until a login succeeds; being non-null is what makes workers sign
     * requests.
     */
    static String m_userIDString;

    /**
     * Wraps the caller's listener for chat.attemptInvite: a successful reply is recorded on the
     * saved chat room, which is then passed on, while error strings pass through unchanged.
     */
    private class ChatInviteListener extends ServerResultListener {
        ServerResultListener m_delegate;
        int m_partnerId;

        ChatInviteListener(ServerResultListener d, int partnerId) {
            m_delegate = d;
            m_partnerId = partnerId;
        }

        @SuppressWarnings("unchecked")
        public void receiveResult(Object result, String request) {
            // A String result is the worker's error message, passed on unchanged.
            if (result instanceof String) {
                Log.e(TAG, "Chat invite result is an error: " + result.toString());
                if (m_delegate != null)
                    m_delegate.receiveResult(result, request);
            } else if (result == null) {
                m_delegate.receiveResult(null, request);
            } else {
                // A successful reply is a map holding inviteId and chatId; both are unboxed into
                // ints, so both must be present.
                HashMap<String, Integer> map = (HashMap<String, Integer>) result;
                int inviteId, chatId;
                inviteId = map.get("inviteId");
                chatId = map.get("chatId");
                // The room saved for chatId is updated in place with the invite and partner, then
                // stored as the partner room.
                ChatRoom room = Util.m_saveData.getChatRoom(chatId);
                room.inviteId = inviteId;
                room.partnerId = m_partnerId;
                // The partner's name comes from the saved friend list; for someone who is not a
                // friend the room keeps its existing partnerName.
                Friend f = Util.m_saveData.getFriendById(m_partnerId);
                if (f != null && f.name != null)
                    room.partnerName = f.name;
                Util.m_saveData.setPartnerRoom(room);
                if (m_delegate != null)
                    m_delegate.receiveResult(room, request);
            }
        }

    }

    // v(verbose) < d(debug) < i(information) < w(warning) < e(error).
    public static final String TAG = "imvu2go.ServerManager";
    /**
     * Activity this manager serves: results are posted through its runOnUiThread, and toasts and
     * dialogs are built on it.
     */
    public Activity m_activity;

    /**
     * Registers this manager for the activity, resets the endpoint URLs and both client pools, and
     * starts any worker threads not yet running. Workers are inner instances, so each posts
     * results through m_activity of the manager that created it.
     */
    public ServerManager(Activity activity) {
        m_activity = activity;
        synchronized (m_amLock) {
            m_activeManagers.put(m_activity, new WeakReference<ServerManager>(this));
        }
        try {
            // Both strings are constants, so the catch only satisfies the checked exception.
            m_userServerURL = new URL(USER_SERVER);
            m_chatServerURL = new URL(CHAT_REQUEST_SERVER);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        m_userServerClientPool = new Stack<XMLRPCClient>();
        m_chatServerClientPool = new Stack<XMLRPCClient>();

        // Only empty slots get a thread, so creating more managers never adds workers.
        for (int i = 0; i < SERVER_THREADS; i++) {
            if (m_thread[i] == null) {
                m_thread[i] = new ServerThread();
                m_thread[i].start();
            }
        }
    }

    /**
     * Returns the manager registered for the activity, or builds and registers a new one.
     */
    public static ServerManager getInstance(Activity activity) {
        synchronized (m_amLock) {
            try {
                // With no entry, cur is null and cur.get() throws, which the catch turns into the
                // create path; a cleared reference gives null and also falls through to creation.
                WeakReference<ServerManager> cur = m_activeManagers.get(activity);
                ServerManager manager = cur.get();
                if (manager != null)
                    return manager;
            } catch (Exception e) {
                // do nothing
            }
            // The constructor locks m_amLock again; Java monitors are reentrant, so this nested
            // lock does not deadlock.
            return new ServerManager(activity);
        }
    }

    /**
     * One queued call: method name, parameters, listener, and a client already checked out of a
     * pool. The worker returns that client after the call and clears the field.
     */
    private class ServerRequest {
        public XMLRPCClient m_xmlRPC;
        public ServerResultListener m_listener;
        public String m_request;
        public Object[] m_params;
    }

    /**
     * Worker thread that takes queued requests and runs them as XML-RPC calls,
     * handing each result to its listener on the UI thread.
     */
    private class ServerThread extends Thread {
        /**
         * Checked before and after each wait; an interrupt while waiting also ends the loop.
         */
        private boolean m_threadActive = true;

        public void run() {
            while (m_threadActive) {
                try {
                    // Blocks until a queue method releases a permit, one permit per queued
                    // request.
                    m_serverSemaphore.acquire();
                    Log.v(TAG, "ServerThread Semaphore Acquired");
                } catch (InterruptedException e) {
                    break;
                }
                if (m_threadActive) {
                    ServerRequest nextRequest = null;
                    // first check the priority queue, then the regular queue.
                    synchronized (m_priorityRequestQueue) {
                        nextRequest = m_priorityRequestQueue.poll();
                    }
                    if (nextRequest == null) {
                        synchronized (m_requestQueue) {
                            nextRequest = m_requestQueue.poll();
                        }
                    }
                    // Queue methods add their request before releasing a permit, so a permit
                    // normally has a request waiting; if none is found the worker simply waits
                    // again.
                    if (nextRequest == null) {
                        Log.w(TAG, "ServerThread semaphore released, but no request found!");
                        continue;
                    }
                    Object result = null;

                    // Logged-in calls are signed: the userId header carries the id and the auth
                    // header an MD5 over id, security key and this call's XML. Headers persist on
                    // pooled clients, so the else branch removes both for unsigned calls such as a
                    // first login.
                    if (m_userIDString != null)  {
                        Log.v(TAG, "Processing XMLRPC request for:"
                                + nextRequest.m_xmlRPC.getURL().toString() + "/" + nextRequest.m_request);
                        // Add header for user ID
                        nextRequest.m_xmlRPC.setCustomHttpHeader("X-imvu-userId", m_userIDString);

                        // The Call is built only to produce the request XML that the hash covers;
                        // if serialising fails, xml stays null and getAuthHash hashes an empty
                        // body.
                        Call c = new Call(nextRequest.m_request, nextRequest.m_params);
                        String xml = null;
                        try {
                            xml = c.getXML();
                        } catch (XMLRPCException e) {
                            e.printStackTrace();
                        }
                        // add header for auth hash
                        nextRequest.m_xmlRPC.setCustomHttpHeader("X-imvu-auth", getAuthHash(xml));
                    } else{
                        Log.v(TAG, "Processing XMLRPC request (sans headers) for:"
                                + nextRequest.m_xmlRPC.getURL().toString() + "/" + nextRequest.m_request);
                        nextRequest.m_xmlRPC.removeCustomHttpHeader("X-imvu-userId");
                        nextRequest.m_xmlRPC.removeCustomHttpHeader("X-imvu-auth");
                    }
                    // Up to RETRIES attempts, ending at the first non-null result; with params the
                    // call goes through callArray, otherwise the method is called with no
                    // arguments.
                    for (int i = 0; i < RETRIES && result == null; i++) {
                        try {
                            if (nextRequest.m_params != null)
                                result = nextRequest.m_xmlRPC.callArray(nextRequest.m_request,
                                        nextRequest.m_params);
                            else
                                result = nextRequest.m_xmlRPC.call(nextRequest.m_request);
                        } catch (XMLRPCServerException ex) {
                            // A server fault containing [30], which the log calls an authorization
                            // data failure, is retried until the last attempt. Any other fault, or
                            // [30] on the last attempt, becomes the result as its message text and
                            // ends the loop; for example [30] on attempts 0 to 3 retries, and on
                            // attempt 4 the message is returned.
                            if (ex.getMessage().contains("[30]") && i != RETRIES - 1) {

                                Log.w(TAG, "XMLRPC call returned authorization data failure (retrying):" + ex.getLocalizedMessage());
                            } else {
                                Log.e(TAG, "Failed to complete XMLRPC call: " + nextRequest.m_xmlRPC.getURL().toString() + " -- " + nextRequest.m_request + " -- " + nextRequest.m_params[nextRequest.m_params.length-1].toString());
                                ex.printStackTrace();
                                result = ex.getLocalizedMessage();
                                break;
                            }
                        } catch (OutOfMemoryError e) {
                            // Running out of memory clears the shared cache, and the next attempt
                            // follows.
                            Util.m_cache.clearCache();
                        } catch (XMLRPCException ex) {
                            // If we get UnknownHostException as the cause of a XMLRPCException, we've lost network connectivity.
                            if (ex.getCause() instanceof UnknownHostException) {
                                // UnknownHostException means the network is gone: lostConnection
                                // is reported and the listener gets null.
                                Log.e(TAG, "XMLRPC got UnknownHostException; aborting");
                                Util.lostConnection(m_activity);
                                break; // bail!
                            } else if (ex.getCause() instanceof SSLHandshakeException) {
                                // A failed TLS handshake shows an alert with the device's current
                                // date formatted into the message, and its OK button exits the
                                // process; the loop stops and the listener gets null.
                                Log.e(TAG, "XMLRPC Handshake error: " + ex.getLocalizedMessage());
                                DateFormat df = android.text.format.DateFormat.getDateFormat(m_activity);
                                final String message = m_activity.getResources().getString(R.string.ssl_failed_bad_time, df.format(new Date()));
                                m_activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Util.simpleAlert(m_activity, R.string.failed, message, android.R.string.ok, null, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                System.exit(0);
                                            }
                                        });
                                    }
                                });
                                break; // bail
                            }
                            // Any other XML-RPC failure is logged and the next attempt follows.
                            Log.e(TAG, "XMLRPCException: " + ex.getLocalizedMessage());
                        } catch (Exception ex) {
                            // Other exceptions are also logged and retried; if every attempt ends
                            // this way the listener gets null.
                            Log.e(TAG, "Exception: " + ex.getLocalizedMessage());
                        }
                    }
                    // Final copies so the UI-thread runnable can capture them.
                    final ServerRequest _request = nextRequest;
                    final Object _result = result;
                    // The client goes back to its pool before the listener runs, and the request
                    // drops its reference so the client is held only by the pool.
                    releaseXMLRPC(nextRequest.m_xmlRPC);
                    nextRequest.m_xmlRPC = null;
                    // A request queued with a null listener is fire-and-forget and its result is
                    // dropped.
                    if (_request.m_listener != null)
                        m_activity.runOnUiThread(new Runnable() {
                            public void run() {
                                _request.m_listener.receiveResult(_result, _request.m_request);
                            }
                        });
                }
            }
            // Reached only after the loop ends; the slot in m_thread stays non-null, so the
            // constructor does not start a replacement.
            Log.e(TAG, "ERROR: A server thread has exited!!");

        }
    }

    /**
     * Adapts a listener that wants JSON: the String result is parsed into a JSONObject, and null
     * is passed when the result is null or not valid JSON.
     */
    private class DecodeJSONListener extends ServerResultListener {
        private ServerResultListener m_delegate;

        public DecodeJSONListener(ServerResultListener d) {
            m_delegate = d;
        }

        public void receiveResult(Object stringResult, String request) {
            JSONObject jsonResult = null;
            if (stringResult != null)
                try {
                    jsonResult = (JSONObject) new JSONTokener(stringResult.toString())
                            .nextValue();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            m_delegate.receiveResult(jsonResult, request);
        }
    }

    /**
     * Reads an int from an XML-RPC map whatever type the server used, returning 0 if every try
     * fails: an Integer cast, then Integer.decode of a String, then decode of toString(). For
     * example Long 5 fails the first two and decodes "5" to 5, while a missing key fails all three
     * and gives 0. Integer.decode also reads "0x1F" as 31 and "010" as octal 8.
     */
    public static int toInt(Map<String, Object> map, String key) {
        int result;
        try {
            result = (Integer) map.get(key);
        } catch (Exception ex) {
            try {
                result = Integer.decode((String) map.get(key));
            } catch (Exception ex2) {
                try {
                    result = Integer.decode(map.get(key).toString());
                } catch (Exception ex3) {
                    result = 0;
                }
            }
        }
        return result;
    }

    /**
     * Handles the test.login reply: copies session, account and profile data into the static
     * fields and m_self, starts the friend refresh and avatar card fetch, and sets up the
     * subscription client. The wrapped listener is then called in every case with the raw reply.
     */
    class LoginListener extends ServerResultListener {
        private ServerResultListener m_delegate;

        LoginListener(ServerResultListener delegate) {
            m_delegate = delegate;
        }

        @SuppressWarnings("unchecked")
        public void receiveResult(Object result, String request) {
            // A null reply, a failed login, goes straight to the delegate and changes no state.
            if (result != null) {
                try {
                    Map<String, Object> resultMap = (Map<String, Object>) result;
                    // Set first: the text form turns on request signing, and queryAvatarCard below
                    // compares against m_userID.
                    m_userID = toInt(resultMap, "userId");
                    m_userIDString = Integer.toString(m_userID);

                    // Together with m_userIDString this key feeds getAuthHash for every later
                    // signed call.
                    m_securityKey = (String) resultMap.get("securityKey");
                    m_howManyOnline = toInt(resultMap, "how_many_online");
                    m_wealthCredits = toInt(resultMap, "wealth_credits");
                    m_wealthPredits = toInt(resultMap, "wealth_predits");
                    m_avatarURL = (String) resultMap.get("picUrl");
                    m_prefs = (HashMap<String, Object>) resultMap.get("imvu_pref_client");
                    // A missing field makes its toString or cast throw; the catch below then
                    // leaves the rest unset, while fields assigned before it keep their new
                    // values.
                    m_buyModalURI = resultMap.get("buyModalUri").toString();

                    m_self.age = toInt(resultMap, "age");
                    // VIP and access pass flags arrive as numbers, and only 1 counts as set.
                    m_self.hasVIP = toInt(resultMap, "hasVIPPass") == 1;
                    m_self.hasAP = toInt(resultMap, "hasAccessPass") == 1;
                    m_self.isCreator = (Boolean) resultMap.get("isCreator");
                    m_self.birthday = Util.parseDate(resultMap.get("dob").toString());
                    m_self.name = m_username;
                    m_self.gender = resultMap.get("gender").toString();
                    m_self.hasTryIt = false; // never show try it for self
                    m_self.imageURL = m_avatarURL;
                    // Small avatar image at 56 by 77, in the same path format as
                    // getScaledImageURL.
                    m_self.smallImageURL = String.format("%s/%d/%d/%d", AVATAR_IMAGE_SERVER,
                            m_userID, 56, 77);
                    m_self.userId = m_userID;
                    // Only the first letter counts, in either case, for the analytics gender; any
                    // other value leaves it unset.
                    if (m_self.gender.startsWith("M") || m_self.gender.startsWith("m"))
                        FlurryAgent.setGender((byte) 1);
                    else if (m_self.gender.startsWith("F") || m_self.gender.startsWith("f"))
                        FlurryAgent.setGender((byte) 0);
                    m_imqCookie = (String) resultMap.get("imq_cookie");
                    m_imqToken = (String) resultMap.get("imq_auth_token");
                    m_imqHost = (String) resultMap.get("imq_gateway_secure_host");

                    // The config value is in seconds; for example "0.25" becomes floor(0.25 ×
                    // 1000.0) = 250 milliseconds.
                    m_chatDelay = (int) Math.floor((Double.parseDouble(((Map<String, String>) resultMap
                            .get("imvu_config_client")).get("client.iphone.chat.delay").toString())) * 1000.0);

                    FlurryAgent.setAge(m_self.age);

                    FlurryAgent.setUserId(m_userIDString);

                    m_self.country = resultMap.get("country_code").toString();
                    m_self.state = resultMap.get("state").toString();
                    // Friends and the user's own avatar card are fetched only after the id and key
                    // are in place; the card's JSON is parsed into m_self.
                    FriendManager.updateFriends(ServerManager.this);
                    ServerManager.this.queryAvatarCard(m_self.userId, new ServerResultListener() {
                        public void receiveResult(Object result, String request) {
                            if (result != null && result instanceof String) {
                                String json = result.toString();
                                ProfileActivity.parseProfileJSON(m_activity, json, m_self);
                            }
                        }
                    });
                    // Uses port 443 with the gateway host, user id, cookie and token taken from
                    // the login reply.
                    m_imqClient = new IMQSubscriptionManager();
                    m_imqClient.setCredentials(m_imqHost, 443, m_userIDString, m_imqCookie,
                            m_imqToken);
                    Log.v(TAG, "IMQSubsriptionManager initialized");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (m_delegate != null)
                m_delegate.receiveResult(result, request);
        }

    }

    public static HashMap<String, Object> m_prefs;
    /**
     * Matches exactly the four characters m_elementMap has entities for, so escapeHtml finds an
     * entry for every match.
     */
    private static Pattern elementPattern = Pattern.compile("[&\"<>]");
    private static Map<Character, String> m_elementMap = new HashMap<Character, String>() {
        {
            put('&', "&amp;");
            put('"', "&quot;");
            put('<', "&lt;");
            put('>', "&gt;");
        }
    };
    /**
     * Cached base parameters for analytics events, built and reused by getFlurryParams.
     */
    private static Map<String, String> m_flurryParams = null;

    /**
     * Per instance, unlike the login statics: set on the manager whose LoginListener handled the
     * login.
     */
    String m_imqHost, m_imqCookie, m_imqToken;

    IMQSubscriptionManager m_imqClient;

    /**
     * Formatting locale for query strings, so numbers use ASCII digits.
     */
    public final Locale LOCALE = Locale.US;

    /**
     * Auth header value: MD5 of user id text, security key and request XML, with null XML treated
     * as empty. For example id "42", key "k" and XML "<x/>" hash the string "42k<x/>".
     */
    static String getAuthHash(String xml) {
        if (xml == null)
            xml = "";
        String calc = m_userIDString + m_securityKey + xml;
        return Util.md5(calc);

    }

    /**
     * Queues an account call on the regular queue: checks a client out now, adds the request under
     * the queue lock, then releases a permit, in that order so a woken worker finds the request.
     */
    public void queueRequest(String request, Object[] params, ServerResultListener listener) {
        ServerRequest sr = new ServerRequest();
        sr.m_listener = listener;
        sr.m_request = request;
        sr.m_params = params;
        sr.m_xmlRPC = getUserServer();
        Log.v(TAG, "queueRequest for USER XML-RPC:" + request);
        synchronized (m_requestQueue) {
            m_requestQueue.add(sr);
        }
        Log.v(TAG, "queued USER XML-RPC:" + request);
        m_serverSemaphore.release();
    }

    /**
     * Replaces &, ", < and > with entities; text with none of them is returned unchanged. For
     * example a<b & c becomes a&lt;b &amp; c. The buffer starts at twice the input length to limit
     * regrowth.
     */
    public static String escapeHtml(String html) {
        Matcher m = elementPattern.matcher(html);
        if (m.find()) {
            StringBuffer buffer = new StringBuffer(html.length() * 2);
            int pos = 0;
            do {
                // Copies the plain text between the previous match and this one.
                if (pos < m.start()) {
                    buffer.append(html.subSequence(pos, m.start()));
                }
                buffer.append(m_elementMap.get(html.charAt(m.start())));
                pos = m.end();
            } while (m.find());
            // Appends whatever follows the last match.
            if (pos < html.length()) {
                buffer.append(html.subSequence(pos, html.length()));
            }
            Log.w(TAG, "Escape HTML started with " + html + " and converted that to "
                    + buffer.toString());
            html = buffer.toString();
        }

        return html;
    }

    /**
     * Like queueRequest, but on the queue that workers poll first.
     */
    public void queuePriorityRequest(String request, Object[] params, ServerResultListener listener) {
        ServerRequest sr = new ServerRequest();
        sr.m_listener = listener;
        sr.m_request = request;
        sr.m_params = params;
        sr.m_xmlRPC = getUserServer();
        synchronized (m_priorityRequestQueue) {
            m_priorityRequestQueue.add(sr);
        }
        m_serverSemaphore.release();
    }

    /**
     * Stores the credentials before the call; LoginListener fills in the rest of the session when
     * the reply arrives. The priority queue lets login overtake queued regular calls.
     */
    public void login(String name, String password, ServerResultListener listener) {
        m_username = name;
        m_password = password;
        queuePriorityRequest("test.login", new Object[] { name, password }, new LoginListener(listener));
    }

    /**
     * The text is escaped before sending; there is no listener, so the result is dropped.
     */
    public void sendChatMessage(String message, int chatId) {
        queueChatRequest("sendChatMessage", chatId, "message", escapeHtml(message), null);
    }

    /**
     * Polls for chat invites for the logged-in user; no chat id is involved, so it uses the params
     * overload.
     */
    public void checkForInvite(ServerResultListener listener) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("userId", m_userID);
        Object[] params = { map };
        queueChatRequest("checkForInvite2", params, listener);
    }

    /**
     * A chat id of zero or less shows an error alert instead of sending anything.
     */
    public void acceptInvite(int inviteId, int chatId, ServerResultListener listener) {
        if (chatId <= 0) {
            Util.simpleAlert(m_activity, R.string.failed, R.string.chat_invite_error,
                    android.R.string.ok, null, null);
        } else {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("userId", m_userID);
            map.put("inviteId", inviteId);
            map.put("chatId", chatId);
            Object[] params = { map };
            queueChatRequest("acceptInvite", params, listener);
        }
    }

    /**
     * A chat id of zero or less sends nothing and the listener is never called; a reason of 0 is
     * left out of the request.
     */
    public void declineInvite(int inviteId, int chatId, int reason, ServerResultListener listener) {
        if (chatId > 0) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("userId", m_userID);
            map.put("inviteId", inviteId);
            map.put("chatId", chatId);
            if (reason != 0)
                map.put("reason", reason);
            Object[] params = { map };
            queueChatRequest("declineInvite", params, listener);
        }
    }

    /**
     * Builds the usual chat map of userId and chatId plus one optional extra entry, and queues it.
     * A chat id of zero or less sends nothing; the listener gets "Bad Chat Room ID" at once, on
     * the caller's thread, with a null request name.
     */
    public void queueChatRequest(String request, int chatId, String extraKey, Object extraValue,
            ServerResultListener listener) {
        if (chatId > 0) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("userId", m_userID);
            map.put("chatId", chatId);
            if (extraKey != null)
                map.put(extraKey, extraValue);
            Object[] params = { map };
            queueChatRequest(request, params, listener);
        } else {
            if (listener != null) {
                listener.receiveResult("Bad Chat Room ID", null);
            }
        }
    }

    /**
     * Starts a new invite, sending userId as the id text rather than the int; ChatInviteListener
     * turns the reply into a saved ChatRoom.
     */
    public void queueChatInvite(int partnerId, ServerResultListener listener) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("userId", m_userIDString);
        map.put("partnerId", partnerId);
        Object[] params = { map };
        queueChatRequest("attemptInvite", params, new ChatInviteListener(listener, partnerId));
    }

    /**
     * Repeats attemptInvite for an existing room, passing its room id and stored partner.
     */
    public void queueChatInviteUpdate(ChatRoom room, ServerResultListener listener) {
        queueChatRequest("attemptInvite", room.roomId, "partnerId", room.partnerId,
                listener);
    }

    public void queryChatParticipants(ChatRoom room, ServerResultListener listener) {
        queueChatRequest("getParticipants", room.roomId, null, null, listener);
    }

    /**
     * Sends the terminate call, then removes the room and sets the active room to 0, which ends
     * the keep-alive, participant watch and message polling loops for it at their next check.
     */
    public void terminateChat(ChatRoom room) {
        queueChatRequest("terminateChat", room.roomId, null, null, null);
        Util.m_saveData.removeChatRoom(room.roomId);
        Util.m_saveData.setActiveChatRoom(0);
        // do not listen for the result.
    }

    /*
     * Sends the keep-alive chat messages; chatKeepAlive calls this every 30 seconds.
     */
    public void refreshChatConnection(int chatId) {
        // The extra message is sent only while the room is still marked initial; queryChatMessages
        // clears that mark when it sees a room state or room change message.
        ChatRoom room = Util.m_saveData.getChatRoom(chatId);
        if (room.initialRoom)
            sendChatMessage("*use 593", chatId);
        sendChatMessage("*use 6444275", chatId);
        // The user's id fills the second field of this command.
        sendChatMessage(String.format(Locale.US, "*msg SeatAssignment 0 %d 0 0", m_userID),
                chatId);
    }

    /**
     * starts a chat keep-alive thread which will exit on its own when a new room is selected.
     */
    public void chatKeepAlive(final int chatId, final Activity activity) {
        // Sends one refresh at once, then one every 30 seconds while this room is active and the
        // given activity is still the active one. The check comes only after each sleep, so the
        // thread can outlive a room change by up to 30 seconds.
        Thread thread = new Thread() {
            public void run() {
                while (Util.m_saveData.getActiveChatRoom() == chatId
                        && activity == IMVUFragmentActivity.getActive()) {
                    refreshChatConnection(chatId);

                    try {
                        Thread.sleep(30000);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Starts a background thread which queries the room participants every 15 seconds
     * and informs via the listener (on the UI thread!) when someone has left.
     */
    public void watchForPeopleLeaving(final int chatId, final Activity activity,
            final ServerResultListener listener) {
        // Looked up once; later polls see changes made to this same room object elsewhere.
        final ChatRoom room = Util.m_saveData.getChatRoom(chatId);
        Thread thread = new Thread() {
            public void run() {
                // do-while, so the first query goes out before any condition is checked.
                do {
                    // This callback runs on the UI thread, since the worker posts results there.
                    queryChatParticipants(room, new ServerResultListener() {
                        public void receiveResult(Object result, String request) {
                            if (result == null || result instanceof String) {
                                // Null is turned into text so it reaches the unknown-result log
                                // below.
                                if (result == null)
                                    result = "Unknown Error";
                                if (result instanceof String) {
                                	String resultString = (String) result;
	                                // Faults carrying [9], [34] or [35] are passed to the listener
	                                // as "room_dead"; [30] is treated as a logout and reported
	                                // through lostConnection.
	                                if (resultString.contains("[9]")
	                                		|| resultString.contains("[35]") 
	                                		|| resultString.contains("[34]")) {
	                                    listener.receiveResult("room_dead", null);
	                                } else if (resultString.contains("[30]")) {
	                                	Log.w(TAG, "We've been logged out (error 30)");
	                                    Util.lostConnection(m_activity);
	                                } else {
	                                    Log.e(TAG, "Server returned unknown result: " + resultString);
	                                }
                                }
                            } else {
                                // A good reply is an array of participant maps; their userId
                                // values form the set of who is in the room now.
                                Object[] others = (Object[]) result;
                                Integer[] participants = new Integer[room.participants.size()];
                                Set<Integer> inRoomNow = new HashSet<Integer>();
                                for (int i = 0; i < others.length; i++) {
                                    int userId = (Integer) ((Map<String, Object>) others[i])
                                            .get("userId");
                                    inRoomNow.add(userId);
                                }
                                // Each known participant missing from that set is posted to the
                                // listener by user id on the UI thread; room.participants itself
                                // is not changed here.
                                room.participants.toArray(participants);
                                for (int i = 0; i < participants.length; i++) {
                                    if (inRoomNow.contains(participants[i]))
                                        continue;
                                    final int userId = participants[i];
                                    m_activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            listener.receiveResult(userId, null);
                                        }
                                    });
                                }
                            }
                        }
                    });

                    try {
                        // 15 seconds between polls; afterwards the room and activity are checked
                        // as in chatKeepAlive.
                        Thread.sleep(15000);
                    } catch (InterruptedException e) {
                        break;
                    }
                } while (Util.m_saveData.getActiveChatRoom() == chatId
                        && activity == IMVUFragmentActivity.getActive());
            }
        };
        thread.start();
    }

    /**
     * Long-polls for new messages: each reply becomes ChatEvents for the listener, then the
     * handler queues the next getNewMessages while this room is still active. The chain stops when
     * the activity is no longer active, the room changes, or an error string comes back. Marking
     * the room active here is also what keeps the keep-alive and watch loops running.
     */
    public void queryChatMessages(final int chatId, final Activity activeActivity,
            final ServerResultListener listener) {
        final ServerResultListener handler;
        final ChatRoom room = Util.m_saveData.getChatRoom(chatId);
        Util.m_saveData.setActiveChatRoom(chatId);
        handler = new ServerResultListener() {
            @SuppressWarnings("unchecked")
            public void receiveResult(Object result, String request) {
                // Replies that arrive after the user has left this activity are dropped, and no
                // further poll is queued.
                if (activeActivity == IMVUFragmentActivity.getActive()) {
                    // An Integer reply carries no messages, and polling continues.
                    if (result instanceof Integer) {
                        Log.v(TAG, "Messages returned " + result.toString());
                    } else if (result instanceof String) {
                        Log.e(TAG, "Error:" + result.toString());
                        // An error string ends the polling chain for this room.
                        return; // abort
                    } else if (result != null) {

                        Object[] messages = (Object[]) result;
                        String message;
                        for (int i = 0; i < messages.length; i++) {
                            int messageId, toId, fromId;
                            Map<String, Object> map;
                            map = (Map<String, Object>) messages[i];
                            // message, message_id, to_id and from_id must all be present; a
                            // missing id unboxes null and throws.
                            message = map.get("message").toString();
                            messageId = (Integer) map.get("message_id");
                            toId = (Integer) map.get("to_id");
                            fromId = (Integer) map.get("from_id");
                            Friend f;
                            // The sender is the logged-in user, a saved friend, or a placeholder
                            // Friend with only the id set.
                            if (fromId == m_userID)
                                f = getSelfAsFriend();
                            else
                                f = Util.m_saveData.getFriendById(fromId);
                            if (f == null) {
                                f = new Friend();
                                f.userId = fromId;
                            }
                            // This is a system message if it starts with any of the known prefixes.
                            if (chatIsSystemMessage(message)) { 
                                // A room state or room change message means this is no longer the initial room.
                                if (message.startsWith("*imvu:setRoomState")
                                        || message.startsWith("*imvu:changeRoom")) {
                                    // From now on refreshChatConnection skips its initial-room
                                    // message.
                                    room.initialRoom = false;
                                } else if (message.startsWith("*accept")) {
                                    // An accept carries no text; it tells the listener to check
                                    // for new users.
                                    ChatEvent ce = new ChatEvent();
                                    ce.newUserCheck = true;
                                    listener.receiveResult(ce, request);
                                } else if (message.startsWith("*msg TwoPartyAction:/")) {
                                    // substring(21) skips the 21-character prefix "*msg
                                    // TwoPartyAction:/", and the first word is the action. For
                                    // example "*msg TwoPartyAction:/hug 3" from Ann shows as "*
                                    // Ann: hug action".
                                    String[] words = message.substring(21).split(" ");
                                    String chat = String.format(Locale.US, "* %s: %s action",
                                            f.name, words[0]);

                                    ChatEvent ce = new ChatEvent();
                                    ce.text = chat;
                                    ce.url = f.getSmallImage();
                                    ce.from_id = fromId;
                                    ce.name = f.name;
                                    ce.id = messageId;
                                    ce.to_id = toId;
                                    listener.receiveResult(ce, request);
                                }
                            } else if (room.lastMessageId < messageId) {
                                // Other system messages are dropped. Plain text is shown only if
                                // its id is above the last id seen, so messages returned again are
                                // not repeated.
                                ChatEvent ce = new ChatEvent();
                                ce.text = message;
                                ce.url = f.getSmallImage();
                                ce.name = f.name;
                                ce.from_id = fromId;
                                ce.to_id = toId;
                                ce.id = messageId;
                                if (fromId == m_userID)
                                    ce.me = true;
                                listener.receiveResult(ce, request);
                            }
                            // The last id advances for every message, system ones included, and is
                            // sent with the next poll; for example ids 10, 12, 11 leave it at 12.
                            room.lastMessageId = Math.max(messageId, room.lastMessageId);
                        }
                    }
                    // Re-queues only while this room is still active; terminateChat or opening
                    // another room stops the chain.
                    if (Util.m_saveData.getActiveChatRoom() == room.roomId) {
                        queryChatMessages(chatId, activeActivity, listener);
                    }
                }
            }
        };
        // lastMessageId goes to the server as text.
        queueChatRequest("getNewMessages", chatId, "lastMessageId",
                Integer.toString(room.lastMessageId), handler);
    }

    
    /**
     * Is the message returned from the avatar a "system" command that should be 
     * handled and not displayed in the UI.
     */
    public static boolean chatIsSystemMessage(String message) {
    	// Case-sensitive prefix test against CHAT_SYSTEM_MESSAGE_PREFIXES; for example "*useX"
    	// matches "*use", while "*Use" matches nothing.
    	boolean isSystem = false; 
    	for (String p : CHAT_SYSTEM_MESSAGE_PREFIXES) {
    		if (message.startsWith(p)) {
    			isSystem = true;
    			break;
    		}
    	}
    	
    	return isSystem;
    }
    
    
    /**
     * Prefixes the method name with "chat." and queues it for the chat endpoint on the regular
     * queue; chat calls never use the priority queue.
     */
    public void queueChatRequest(String request, Object[] params, ServerResultListener listener) {
        ServerRequest sr = new ServerRequest();
        sr.m_listener = listener;
        request = "chat." + request;
        sr.m_request = request;
        sr.m_params = params;
        sr.m_xmlRPC = getChatServer();
        synchronized (m_requestQueue) {
            m_requestQueue.add(sr);
        }
        m_serverSemaphore.release();
    }

    /**
     * Adds or removes a buddy, sending the caller's id first and the target's second.
     */
    public void addBuddy(int userId, boolean add, ServerResultListener listener) {
        String command;
        if (add)
            command = "test.addBuddy";
        else
            command = "test.removeBuddy";
        Object[] params = new Object[] { getUserID(), userId };
        queueRequest(command, params, listener);
    }

    /**
     * Marks the user blocked or unblocked locally before the server answers. The server gets one
     * argument, an array of caller and target ids; a true reply shows a confirmation toast, a
     * non-Boolean reply a server-trouble toast, and false shows nothing.
     */
    public void blockUser(final int userId, final boolean block) {
        Object[] innerargs = new Object[] { m_userID, userId };
        Object[] args = new Object[] { innerargs };

        Util.m_saveData.setFriendBlocked(userId, block);

        String command = "test.blockUser";
        if (!block)
            command = "test.unblockUser";
        queueRequest(command, args, new ServerResultListener() {
            public void receiveResult(Object result, String request) {
                if (result instanceof Boolean) {
                    if (result.equals(Boolean.TRUE)) {
                        if (block) {                        	
                            Toast.makeText(m_activity, R.string.user_blocked, Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Toast.makeText(m_activity, R.string.user_unblocked,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(m_activity, R.string.server_trouble, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Saves availability as the client.availability pref; m_self is updated only if the server
     * answers with the Integer 1, otherwise a server-trouble toast appears.
     */
    public void setAvailability(final String availabilityString) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("userId", getUserID());
        map.put("field", "client.availability");
        map.put("value", availabilityString);
        Object[] params = { map};
        queueRequest("test.setCustomerPref", params, new ServerResultListener() {
            public void receiveResult(Object result, String req) {
                if (result instanceof Integer && Integer.parseInt(result.toString()) == 1) {
                    getSelfAsFriend().availability = availabilityString;
                } else {
                    String errorLog = "Unexpected result when setting Availability: " + result;
                    Log.e("IMVUFragmentActivity", errorLog);
                    Toast.makeText(m_activity, R.string.server_trouble, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Plain HTTP downloads go through HttpDownload's own queue, not the XML-RPC workers.
     */
    public void downloadFromURL(String URL, String tag, String ext, ServerResultListener listener) {
        HttpDownload.queueRequest(m_activity, URL, tag, ext, null, null, listener);
    }

    public void downloadFromURL(String URL, String tag, String ext, String extra,
            ServerResultListener listener) {
        HttpDownload.queueRequest(m_activity, URL, tag, ext, null, extra, listener);
    }

    /**
     * Posts the body to the URL, passing it both as the body and in the extra slot that other
     * calls fill with their query string.
     */
    public void postToURL(String URL, String body, ServerResultListener listener) {
        HttpDownload.queueRequest(m_activity, URL, null, null, body, body, listener);
    }

    /**
     * Posts one key/value pair as a JSON object to the avatar card endpoint and only logs the
     * reply; if the put throws, an empty object is still posted.
     */
    public void updateAvatarField(final String key, final String value) {
        JSONObject o = new JSONObject();
        try {
            o.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        postToURL(AVATAR_CARD_COMMAND_SERVER, o.toString(), new ServerResultListener() {
            public void receiveResult(Object result, String request) {
                Log.v(TAG, "Update avatar field: " + key + "=" + value + " --> "
                        + result);

            }
        });
    }

    /**
     * Reports a message with action "report"; if the JSON cannot be built nothing is posted.
     */
    public void flagMessage(int messageId, int senderId) {
        JSONObject o = new JSONObject();
        try {
            o.put("message_id", messageId);
            o.put("action", "report");
            o.put("sender_id", senderId);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        postToURL(MESSAGE_COMMAND, o.toString(), new ServerResultListener() {
            public void receiveResult(Object result, String request) {
                Log.v(TAG, "Flag message result: " + result);
            }
        });
    }

    /**
     * Files an abuse report; the confirmation alert appears whatever the reply, null included.
     */
    public void flagChat(String chat, String accusedAvatar) {
        JSONObject o = new JSONObject();
        try {
            o.put("accused_avatarname", accusedAvatar);
            o.put("action", "process");
            o.put("abuse_description", chat);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        postToURL(LOG_ABUSE_SERVER, o.toString(), new ServerResultListener() {
            public void receiveResult(Object result, String request) {
                Util.simpleAlert(m_activity, R.string.chat_flagged_title, R.string.chat_flagged, android.R.string.ok, null, null);
            }
        });

    }
    
    /**
     * Integer form of updateAvatarField, posting and logging the same way.
     */
    public void updateAvatarField(final String key, final int value) {
        JSONObject o = new JSONObject();
        try {
            o.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        postToURL(AVATAR_CARD_COMMAND_SERVER, o.toString(), new ServerResultListener() {
            public void receiveResult(Object result, String request) {
                Log.v(TAG, "Update avatar field: " + key + "=" + value + " --> "
                        + result);

            }
        });
    }

    /**
     * Asks for the gifts that can be sent to this recipient; the listener gets a JSONObject, or
     * null.
     */
    public void requestGiftlist(int recipient, ServerResultListener listener) {
        JSONObject command = new JSONObject();
        try {
            command.put("recipient_id", recipient);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        postToURL(MESSAGE_GIFT_SERVER, command.toString(), new DecodeJSONListener(listener));
    }

    /**
     * Posts an empty body; the reply is decoded to JSON for the listener.
     */
    public void getMessageInfo(ServerResultListener listener) {
        postToURL(MESSAGE_INFO_SERVER, "", new DecodeJSONListener(listener));
    }

    /**
     * Posts a JSON object the caller built, as it is.
     */
    public void updateAvatarField(final JSONObject o) {
        postToURL(AVATAR_CARD_COMMAND_SERVER, o.toString(), new ServerResultListener() {
            public void receiveResult(Object result, String request) {
                Log.v(TAG, "Update avatar field: " + o.toString() + " --> " + result);
            }
        });
    }

    /**
     * Fetches an avatar card as JSON text, adding edit mode for one's own card. For example user 7
     * viewing their own card gives cid=7&viewer_cid=7&editmode=1, and user 7 viewing user 9 gives
     * cid=9&viewer_cid=7.
     */
    public void queryAvatarCard(int userId, ServerResultListener listener) {
        String query;
        if (userId == m_userID) {
            query = String.format(Locale.US, AVATAR_CARD_SERVER_QUERY_SELF, userId, m_userID);
        } else {
            query = String.format(Locale.US, AVATAR_CARD_SERVER_QUERY, userId, m_userID);
        }
        // The query string is also passed in the extra slot.
        HttpDownload.queueRequest(m_activity, AVATAR_CARD_SERVER + query, null, null, null, query,
                listener);
    }

    /**
     * Sends one message per name in to, each through HttpDownload. Each name goes through
     * getFriendsLike and the first match's id is used; with no match the message goes to
     * sender_id. Only the reply for the first recipient is shown to the user.
     */
    public void sendMessage(boolean isPublic, String[] to, int sender_id, String message, final Gift gift) {
        for (int i = 0; i < to.length; i++) {
            // Captured so the callback can tell the first recipient's reply from the others.
            final int this_message = i;
            Friend[] friends = Util.m_saveData.getFriendsLike(to[i]);
            int friendId;
            if (friends.length >= 1) {
                friendId = friends[0].userId;
            } else {
                // no matching friend
                friendId = sender_id;
            }
            JSONObject messageRequest = new JSONObject();
            try {
                messageRequest.put("source", "imvu2go_android");
                messageRequest.put("message_text", message);
                messageRequest.put("recipient_id", friendId);

                if (isPublic)
                    messageRequest.put("is_public", 1);
                if (gift != null) {
                    // A delivery date is sent only while it is still in the future; otherwise the
                    // gift goes without date_available.
                    if (gift.m_deliverWhen != null
                            && gift.m_deliverWhen.m_date.getTime() - new Date().getTime() > 0)
                        messageRequest.put("date_available",
                                Util.getServerDate(gift.m_deliverWhen.m_date));
                    // A gift with an album is sent as a track id, otherwise as a product id; both
                    // take m_productID.
                    if (gift.m_album != null) {
                        messageRequest.put("gift_track_id", gift.m_productID);
                    } else {
                        messageRequest.put("gift_product_id", gift.m_productID);
                    }
                    messageRequest.put("gift_wrap_id", gift.m_giftWrap.m_id);
                    // Logs a paid-gift event, its cost added to the base analytics parameters.
                    FlurryAgent.logEvent("Gift_Sent",
                            getFlurryParams("Paid", Long.toString(gift.m_cost)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A failure to build the JSON aborts the whole send with an unchecked exception,
                // so later recipients get nothing.
                throw new RuntimeException(
                        "Failed to make JSON in ServerManager.sendMessage! Error:"
                                + e.getLocalizedMessage());
            }
            String body = messageRequest.toString();

            HttpDownload.queueRequest(m_activity, SEND_MESSAGE, null, null, body, body,
                    new ServerResultListener() {
                        public void receiveResult(Object stringResult, String request) {
                            // Only the first recipient's reply is read: status 1 shows a toast and
                            // deducts the gift's cost from the local balance once, and error code
                            // 1002 shows the message_flood dialog.
                            if (this_message == 0)
                                try {
                                    JSONObject jsonResult = (JSONObject) new JSONTokener(
                                            stringResult.toString()).nextValue();
                                    int status = jsonResult.getInt("status");
                                    int error_code = jsonResult.getInt("error_code");
                                    if (status == 1) {
                                        Toast.makeText(m_activity, R.string.message_sent,
                                                Toast.LENGTH_LONG).show();
                                        if (gift != null)
                                            m_wealthCredits -= gift.m_cost;

                                    } else if (error_code == 1002) {
                                        // Builds the dialog for the active activity under its
                                        // lock, then shows it on that activity's UI thread; OK
                                        // opens the site's login page in a browser.
                                        Object caLock = IMVUFragmentActivity.getActiveLock();
                                        synchronized(caLock) {
                                        	Activity a = IMVUFragmentActivity.getActive();
	                                        AlertDialog.Builder b = new AlertDialog.Builder(a);
	                                        b.setMessage(R.string.message_flood)
	                                                .setTitle(R.string.message_flood_title);
	                                        b.setPositiveButton(android.R.string.ok,
	                                                new DialogInterface.OnClickListener() {
	                                                    public void onClick(DialogInterface dialog, int id) {
	                                                        Intent browserStart = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.avatarchat.example/login/"));
	                                                        a.startActivity(browserStart);
	                                                        Util.dismiss(dialog);
	                                                    }
	                                                });
	                                        b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	                                            public void onClick(DialogInterface dialog, int id) {
	                                                Util.dismiss(dialog);
	                                            }
	                                        });
	                                        a.runOnUiThread(new Runnable() {
	                                        	public void run() {
	                                        		b.create().show();
	                                        	}
	                                        });
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                        }
                    });
        }
    }

    /**
     * Lists messages from the given offset; for example 20 gives the query offset=20.
     */
    public void getMessages(int offset, ServerResultListener listener) {
        String query = String.format(LOCALE, "offset=%d", offset);
        downloadFromURL(MESSAGE_SERVER + query, null, null, query, listener);
    }

    /**
     * Downloads upcoming birthdays with the tag birthdays and extension json.
     */
    public void getBirthdays(ServerResultListener listener) {
        downloadFromURL(BIRTHDAY_SERVER, "birthdays", "json", null, listener);

    }

    /**
     * Deletes one message, sending its id in a one-element message_ids array. Success needs a text
     * reply with a deleted key and no error key; any other text gives a server-trouble toast, and
     * a null reply is ignored.
     */
    public void deleteMessage(int messageId) {
        JSONObject command = new JSONObject();
        try {
            command.put("action", "delete");
            JSONArray ids = new JSONArray();
            ids.put(messageId);
            command.put("message_ids", ids);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        postToURL(MESSAGE_COMMAND, command.toString(), new ServerResultListener() {

            public void receiveResult(Object result, String request) {
                if (result != null && result instanceof String) {
                    JSONObject resultObject = null;
                    String resultJSON = result.toString();
                    try {
                        resultObject = (JSONObject) new JSONTokener(resultJSON).nextValue();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (resultObject != null && resultObject.has("deleted")
                            && !resultObject.has("error"))
                        recordFact("delete_message");
                    else {
                        Toast.makeText(m_activity, R.string.server_trouble, Toast.LENGTH_LONG)
                                .show();
                        Log.e(TAG, "Server Error trying to delete message.");
                    }
                }
            }
        });
    }

    public void recordFact(String name) {
        // does nothing
    }

    /**
     * Returns analytics parameters describing m_self, built on first use and cached. With
     * extraTag, the cached map is handed over with the extra entry and the cache is cleared, so
     * the next call builds a fresh map and the entry never leaks into later events; without one,
     * the cached map itself is returned.
     */
    public static Map<String, String> getFlurryParams(String extraTag, String extraValue) {
        if (m_flurryParams == null) {
            m_flurryParams = new HashMap<String, String>();
            m_flurryParams.put("User", m_self.name);
            m_flurryParams.put("VIP", m_self.hasVIP ? "true" : "false");
            m_flurryParams.put("AP", m_self.hasAP ? "true" : "false");
            m_flurryParams.put("Guest", m_self.isGuest ? "true" : "false");
            m_flurryParams.put("Creator", m_self.isCreator ? "true" : "false");
            String gender = null;
            if (m_self != null && m_self.gender != null) {
                if (m_self.gender.startsWith("m") || m_self.gender.startsWith("M"))
                    gender = "M";
                else if (m_self.gender.startsWith("f") || m_self.gender.startsWith("F"))
                    gender = "F";
            }
            if (gender != null)
                m_flurryParams.put("Gender", gender);
        }

        Map<String, String> target;

        if (extraTag != null) {
            target = m_flurryParams;
            m_flurryParams = null;
            target.put(extraTag, extraValue);
        } else
            target = m_flurryParams;
        return target;
    }

    /**
     * Base parameters only; returns the shared cached map itself.
     */
    public static Map<String, String> getFlurryParams() {
        return getFlurryParams(null, null);
    }

    /**
     * Each call reads the news feed on a new thread, and the listener runs on that thread.
     */
    void getNews(ServerResultListener listener) {
        RSSReader reader = new RSSReader(listener);
        reader.start();
    }

    /**
     * Uploads a profile picture as base64 PNG through test.uploadImageToProfile. A reply with
     * fault code -32700 makes it retry once as JPEG at quality 80, reusing the same stream and
     * params. The listener gets true on success and false when the reply is not a map; null or
     * other replies are reported through lostConnection.
     */
    public void uploadProfilePhoto(final Bitmap photo, final ServerResultListener listener) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, baos);
        String photoBase64 = Base64.encode(baos.toByteArray());
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("customerID", m_userIDString);
        map.put("file_contents", photoBase64);
        map.put("snapshot_type", "default_avpic");

        final Object[] params = new Object[] { map };
        queueRequest("test.uploadImageToProfile", params, new ServerResultListener() {

            @SuppressWarnings("unchecked")
            public void receiveResult(Object result, String request) {
                // Fault replies arrive as a map with faultCode; a reply that is not a map fails
                // the cast and gives the listener false.
                Map<String, Object> map = null;
                try {
                    if (result != null) {
                        map = (Map<String, Object>) result;
                    }
                } catch (ClassCastException e) {
                    listener.receiveResult(false, null);
                    return;
                }
                if (map != null && map.containsKey("faultCode")
                        && ((Integer) map.get("faultCode")) == -32700) {
                    // File too big - reencode the image in JPEG and retry

                    baos.reset();
                    Log.v(TAG, "New stream size:" + baos.size());
                    // The stream was just emptied, so it now holds only the JPEG, which then
                    // replaces the PNG in the shared params map for the retry.
                    photo.compress(Bitmap.CompressFormat.JPEG, 80, baos);

                    String jpegBase64 = Base64.encode(baos.toByteArray());
                    ((Map<String, Object>) params[0]).put("file_contents", jpegBase64);

                    queueRequest("test.uploadImageToProfile", params, new ServerResultListener() {
                        @SuppressWarnings("unchecked")
                        public void receiveResult(Object result, String request) {
                            if (result != null) {
                                listener.receiveResult(true, null);
                            } else {
                                Util.lostConnection(m_activity);
                            }
                        }
                    });
                    return;
                }

                if (result != null) {
                    // Success means the result entry equals "success"; any other map is reported
                    // through lostConnection.
                    if (map.containsKey("result") && map.get("result").equals("success")) {
                        listener.receiveResult(true, null);
                    } else {
                        Util.lostConnection(m_activity);
                    }
                } else
                    Util.lostConnection(m_activity);
            }
        });
    }

    /**
     * Asks for contest entries from start through start + DOC_COUNT with fixed filters; for
     * example start 100 gives low-display=100&high-display=200.
     */
    public void getDOCEntries(int start, ServerResultListener listener) {
        String query = String
                .format(Locale.US,
                        "low-display=%d&high-display=%d&purge-restricted-interval=0&past-contest=0&sort=yes",
                        start, start + DOC_COUNT);
        downloadFromURL(DOC_SERVER + query, null, null, query, listener);

    }

    /**
     * Posts a form-encoded vote, with upOrDown as the rating; the reply is ignored.
     */
    public void voteDOC(DOCEntry de, int upOrDown) {
        String body = String.format(Locale.US,
                "contest_id=%d&contestant_id=%d&entry=%d&rating=%d&change_vote_allowed=0",
                de.contestId, de.customerId, de.entryId, upOrDown);
        postToURL(DOC_VOTE, body, null);
    }

    /**
     * A friend id of 0 asks for the general feed and any other id for that poster's updates; for
     * example friend 0 and page 2 give limit=0&page=2.
     */
    public void getPulseUpdates(int friend, int page, ServerResultListener listener) {
        String query;
        if (friend != 0)
            query = String.format(Locale.US, "limit=0&poster_id=%d&page=%d", friend, page);
        else {
            query = String.format(Locale.US, "limit=0&page=%d", page);
        }
        downloadFromURL(PULSE_QUERY_SERVER + query, null, null, query, new DecodeJSONListener(
                listener));
    }

    /**
     * Posts an update; with pe it becomes a reply, sending that entry's update and poster ids. The
     * listener gets the decoded JSON reply.
     */
    public void sendPulseUpdate(String update, PulseEntry pe, ServerResultListener listener) {
        JSONObject args = new JSONObject();
        try {
            args.put("message", update);
            args.put("source", "IMVU2Go Android");
            if (pe != null) {
                args.put("pulse_updates_id", pe.updateId);
                args.put("parent_poster_id", pe.posterId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        postToURL(PULSE_SHARE_SERVER, args.toString(), new DecodeJSONListener(listener));
    }

    /**
     * Fetches the flash message with a blocking HTTP call on the calling thread. The listener gets
     * text on a non-200 status, a HashMap of the message's data fields on success, or the caught
     * Exception itself.
     */
    @SuppressWarnings("unchecked")
    public void checkForFlashMessage(ServerResultListener listener) {
        DefaultHttpClient cli = new DefaultHttpClient();
        try {
            HttpResponse resp = cli.execute(new HttpGet("https://api.avatarchat.example/flashmsg/flashmsg-mobile_android"));

            String id;
            JSONObject obj;
            JSONObject denorm;
            JSONObject flash;
            HashMap<String, Object> ret = null;
            
            if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            	listener.receiveResult("GET failed: " + resp.getStatusLine().toString(), null);
            } else {
            	// The body's id names the entry under denormalized whose data object is copied key
            	// by key into the map.
            	obj = new JSONObject(readStream(resp.getEntity().getContent()));
            	if (obj != null) {
	            	id = obj.getString("id");
	            	denorm = obj.getJSONObject("denormalized");
	            	flash = denorm.getJSONObject(id).getJSONObject("data");
	            	ret = new HashMap<String, Object>();
	         	  	for (Iterator<String> iter = flash.keys(); iter.hasNext();) {
	        		  String s = iter.next();
	        		  ret.put(s, flash.get(s));
	        	  	}
		            listener.receiveResult(ret, null);
            	} else {
            		listener.receiveResult("No JSON returned", null);
            	}
            }
        } catch (Exception x) {
            listener.receiveResult(x, null);
        } finally {
            // The client's connections are shut down on every path, failures included.
            cli.getConnectionManager().shutdown();
        }
    }
    
    /**
     * Reads the whole stream as UTF-8: the \A delimiter matches only at the start of input, so the
     * first token is the entire content, and an empty stream gives "".
     */
    private String readStream(InputStream strm) {
    	Scanner s = new Scanner(strm, "UTF-8").useDelimiter("\\A");
    	return s.hasNext() ? s.next() : "";
    }
}
