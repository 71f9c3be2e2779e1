/*
 * Runs HTTP GET and POST requests on a fixed pool of background threads and hands each outcome to
 * a ServerManager.ServerResultListener on the UI thread. queueRequest and queuePriorityRequest
 * build an HttpRequest, add it to the normal or priority queue, and release one semaphore permit.
 * Each HttpServerThread takes a permit, polls the priority queue first and then the normal one,
 * and calls doRequest. doRequest retries the connection, then writes the body either to a
 * temporary cache file (when both tag and ext are given) or to a UTF-8 string, and reports null to
 * the listener on failure. The queues, semaphore and threads are static, so every caller shares
 * them.
 */
package com.valneno.imvu2go;

import android.app.Activity;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Semaphore;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.StringEntity;

class HttpDownload {
    /**
     * Size of the worker pool; each worker runs one request at a time, so at most this many run at
     * once.
     */
    public static final int SERVER_THREADS = 4;
    private static final String TAG = "imvu2go.HttpDownload";

    private static HttpServerThread[] m_thread = new HttpServerThread[SERVER_THREADS];
    private static Queue<HttpRequest> m_requestQueue = new LinkedList<HttpRequest>();
    /**
     * Every worker drains this queue before m_requestQueue, so a priority request runs ahead of
     * normal requests that are still waiting.
     */
    private static Queue<HttpRequest> m_priorityRequestQueue = new LinkedList<HttpRequest>();
    /**
     * Starts with no permits and gains one per queued request, so workers sleep while both queues
     * are empty.
     */
    private static Semaphore m_serverSemaphore = new Semaphore(0);
    private static boolean   m_serverStarted = false;
    private Activity m_activity;

    /**
     * Starts the server threads the first time a request is queued.
     */
    private static void checkServerStarted(Activity activity) {
        // The pool is created on the first queue call and then reused by all later calls.
        if (!m_serverStarted) {
            for (int i = 0; i < SERVER_THREADS; i++) {
                m_thread[i] = new HttpServerThread();
                m_thread[i].start();
            }
            m_serverStarted = true;
        }
    }

    /**
     * Stores the arguments unchanged on a new request. A null body means GET, otherwise POST with
     * the body as form data; tag plus ext means download to a file, otherwise read the body as a
     * string.
     */
    static void queueRequest(Activity activity, String url, String tag, String ext, String body, String extra, ServerManager.ServerResultListener listener) {
        checkServerStarted(activity);

        HttpRequest request = new HttpRequest();
        request.activity = activity;
        request.url = url;
        request.tag = tag;
        request.ext = ext;
        request.body = body;
        request.extra = extra;
        request.listener = listener;
        // The request is queued before the permit is released, so a worker woken by the release
        // finds something to poll.
        synchronized(m_requestQueue) {
            m_requestQueue.add(request);
        }
        m_serverSemaphore.release();
    }

    /**
     * Same as queueRequest, except the request goes to the priority queue, which workers check
     * first.
     */
    static void queuePriorityRequest(Activity activity, String url, String tag, String ext, String body, String extra, ServerManager.ServerResultListener listener) {
        checkServerStarted(activity);

        HttpRequest request = new HttpRequest();
        request.activity = activity;
        request.url = url;
        request.tag = tag;
        request.ext = ext;
        request.body = body;
        request.extra = extra;
        request.listener = listener;
        synchronized(m_priorityRequestQueue) {
            m_priorityRequestQueue.add(request);
        }
        m_serverSemaphore.release();
    }

    Activity getActivity() { return m_activity; }

    // This is just the basic HTTP download code moved to a background thread.
    static class HttpRequest {
        Activity activity;
        String url;
        String tag;
        String ext; // if null, get big string
        String body;
        /**
         * Passed to ServerManager.getAuthHash to build the auth header value.
         */
        String extra;
        ServerManager.ServerResultListener listener;

        /**
         * Turns the request into exactly one network exchange, retried at connection level,
         * followed by reading the body. Failures are handed to the listener as a null result
         * rather than thrown.
         */
        public void doRequest() {
            AndroidHttpClient http = null;
            HttpResponse response = null;
                // up to 5 attempts to get a response
                for (int i = 0; i < 5; i++) {
                    try {
                        if (http != null) http.close(); // the failed attempt's client
                        http = AndroidHttpClient.newInstance("IMVU2GO_Android");
                        if (body == null) {
                            HttpGet get = new HttpGet(url);
                            // Both GET and POST carry the user id and an auth hash derived from
                            // extra.
                            get.addHeader("X-imvu-userId", ServerManager.m_userIDString);
                            get.addHeader("X-imvu-auth", ServerManager.getAuthHash(extra));
                            HttpClientParams.setRedirecting(get.getParams(), true);

                            response = http.execute(get);
                            if (response != null) break;
                        } else {
                            HttpPost post = new HttpPost(url);
                            post.addHeader("X-imvu-userId", ServerManager.m_userIDString);
                            post.addHeader("X-imvu-auth", ServerManager.getAuthHash(extra));
                            // The body is sent as form-encoded UTF-8 text, matching the charset
                            // given to the StringEntity below.
                            post.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                            HttpClientParams.setRedirecting(post.getParams(), true);
                            post.setEntity(new StringEntity(body, "utf-8"));
                            response = http.execute(post);
                            if (response != null) break;
                        }
                    } catch (Exception e) {
                        response = null;
                        Log.e(TAG, "doRequest error: " + url);
                    }
                }
                // An error status (e.g. 404 or 500) brings an error page, not the content asked for
                if (response == null || response.getStatusLine().getStatusCode() >= 300) {
                    // The client is closed here because this early return skips the finally block
                    // below.
                    if (http != null) http.close();
                    if (listener != null) {
                        Log.v(TAG, "HttpDownload failed to get a response from " + url);
                        // The listener runs on the UI thread through the request's activity, so it
                        // may touch views.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                listener.receiveResult(null, tag);
                            }
                        });
                    }
                    return;
                }

                BufferedInputStream input = null;
                OutputStream output = null;
                byte[] data = new byte[8192];
                int count;
                File outFile = null;
                String outString = null;

                // Files go to external cache storage when it is available, otherwise to internal
                // cache storage.
                File dir = activity.getExternalCacheDir();
                if (dir == null) {
                    dir = activity.getCacheDir();
                }

                try {
                    input = new BufferedInputStream(response.getEntity().getContent());
                    if (tag != null && ext != null) {
                        // createTempFile adds a unique middle part to the name; a tag shorter than
                        // three characters makes it throw, and the catch below turns that into a
                        // null result.
                        outFile = File.createTempFile(tag, "." + ext, dir);
                        output = new FileOutputStream(outFile);
                    } else {
                        // Without a file target the whole body is held in memory, starting with an
                        // 8 KB buffer that grows as needed.
                        output = new ByteArrayOutputStream(8192);
                    }

                    // read returns -1 at the end of the stream, and a zero count writes nothing.
                    while((count = input.read(data)) >= 0) {
                        if (count > 0) {
                            try {
                                output.write(data, 0, count);
                            } catch (IOException e) {
                                e.printStackTrace();
                                throw e; // a short file or string is no result
                            }
                        }
                    }
                } catch (Exception e) {
                    // The finally block still runs after the return below, closing the streams and
                    // the client.
                    e.printStackTrace();
                    if (listener != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                listener.receiveResult(null, tag);
                            }
                        });
                    }
                    return;
                } finally {
                    // The string is taken from the buffer before the stream is closed further
                    // down, and it is built on the error path as well.
                    if ((tag == null || ext == null) && output != null) {
                        try {
                            try {
                                outString = ((ByteArrayOutputStream)output).toString("utf-8");
                            } catch (UnsupportedEncodingException e) {
                                // Fallback texts reach the listener as if they were the response
                                // body.
                                outString = "bad encoding?!";
                                e.printStackTrace();
                                Util.onError(activity, TAG, ((ByteArrayOutputStream)output).toString(), "Bad encoding");
                            }
                        } catch (OutOfMemoryError e) {
                            // A body too large to turn into a String yields the marker text
                            // out_of_memory instead.
                            outString = "out_of_memory";
                            e.printStackTrace();
                            Util.onError(activity, TAG, "no string", "Out of Memory");
                        }
                    }

                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {
                            // ignored
                        }
                    }
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            // ignored
                        }
                    }
                    // Closing the client after the streams releases the connection used for this
                    // response.
                    if (http != null) {
                        http.close();
                    }
                }

                // The result type depends on the request: a File when both tag and ext are set,
                // otherwise a String.
                if (tag != null && ext != null) {
                    // Copied into a final local so the anonymous Runnable can capture it.
                    final File resultFile = outFile;

                    if (listener != null) {
                        // post this to the UI thread for the listener
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.receiveResult(resultFile, tag);
                            }
                        });
                    }
                } else {
                    if (listener != null) {
                        // post this to the UI thread for the listener
                        final String message = outString;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.receiveResult(message, tag);
                            }
                        });
                    }
                }
        }
    }

    // Run on a background thread to manage the queue
    static class HttpServerThread extends Thread {
        /**
         * The loop ends when this is false or when the wait is interrupted.
         */
        public boolean m_threadActive = true;

        @Override
        public void run() {
            while (m_threadActive) {
                try {
                    // Blocks until a request has been queued; each permit stands for one request
                    // added to either queue.
                    m_serverSemaphore.acquire();
                } catch (InterruptedException e) {
                    break;
                }
                if (m_threadActive) {
                    HttpRequest nextRequest = null;
                    synchronized(m_priorityRequestQueue) {
                        nextRequest = m_priorityRequestQueue.poll();
                    }
                    // Normal requests are taken only when no priority request is waiting.
                    if (nextRequest == null) {
                        synchronized(m_requestQueue) {
                            nextRequest = m_requestQueue.poll();
                        }
                    }
                    if (nextRequest == null) {
                        // A permit with no request in either queue is logged and skipped.
                        Log.e(TAG, "Received NULL nextRequest!!");
                    } else {
                        Log.v(TAG, "Received request for HTTP from " + nextRequest.url);

                        try {
                            nextRequest.doRequest();
                        } catch (OutOfMemoryError e) {
                            // Errors escaping doRequest are reported through Util.onError, so this
                            // worker keeps running and serves later requests.
                            Util.onError(nextRequest.activity, TAG, e.getMessage(), "HTTP Download OOM Fail");
                        } catch (Exception e) {
                            Util.onError(nextRequest.activity, TAG, e.getMessage(), "HTTP Download Exception");
                        }
                    }
                }
            }
        }
    }
}
