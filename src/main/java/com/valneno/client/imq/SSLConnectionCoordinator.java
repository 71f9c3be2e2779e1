package com.valneno.client.imq;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * This class encapsulates a single SSL connection to a HOST:PORT combination. It will allow an user
 * system to issue multiple requests to this class at a time, which will be processed in a sequential
 * order.
 */
public class SSLConnectionCoordinator {
    private static final String TAG = "IMQ.SSLConnectionCoordinator";

    /**
     * The seed is the current time, so each instance gets a different spread of retry delays.
     */
    Random random = new Random(new Date().getTime());
    private Thread actionThread;
    private Timer onlinePoller;
    int numDisconnected;

    /**
     * The implementation must be provided a listener that will supply information about data contents.
     */
    public SSLConnectionCoordinator(SSLInputListener listener, String host, int port) {
        Log.v(TAG, "SSLConnectionCordinator("+host+", "+port+")");
        final String theHost = host;
        final int thePort = port;
        inputListener = listener;
        final SSLConnectionCoordinator coordinator = this;
        actionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                coordinator.actionFunc();
            }
        });
        actionThread.start();

        // A timer polls the connection state every second; after a random number of
        // disconnected seconds it tries to reconnect to the server.
        onlinePoller = new Timer();
        onlinePoller.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (coordinator.socket==null) {
                    coordinator.numDisconnected++;
                    // A reconnect starts after 10 to 509 disconnected seconds, picked fresh every
                    // tick, so many clients don't retry all at the same moment.
                    if (random.nextInt(500)+10<coordinator.numDisconnected) {
                        Log.i(TAG, "Found disconnected state for " + coordinator.numDisconnected + " seconds; re-trying.");
                        // The counter is reset before the request is queued so the next tick
                        // doesn't queue a second recreate.
                        numDisconnected = 0;
                        coordinator.recreate(theHost, thePort);
                    }
                }  else {
                    coordinator.numDisconnected = 0;
                }
            }
        }, 1000, 1000);
    }

    /**
     * The socket instance that is used to interact with the remote.
     */
    private SSLSocket socket;
    private Thread readThread;

    SSLInputListener inputListener;

    private InputStream input;
    private OutputStream output;

    /**
     * Buffer of incoming input data. This is separated from the input listener to allow the latter
     * to possibly not get all avalable data in one go.
     */
    IntrusiveByteBuffer inputBuffer = new IntrusiveByteBuffer(1024);


    /**
     * A unit of work performed sequentially by the action thread.
     */
    abstract class Action {
        /**
         * Actions run one at a time on the action thread, and an exception from one is logged and
         * does not stop the later ones.
         */
        public abstract void perform(SSLConnectionCoordinator cc) throws IOException;
    }

    class RecreateAction extends Action {
        String host;
        int port;

        public RecreateAction(String host, int port) {
            this.host = host;
            this.port = port;
        }

        @Override
        public void perform(SSLConnectionCoordinator cc) throws IOException {
            // The disconnect comes first so connect() sees a null socket and opens a new one.
            cc.disconnect();
            cc.connect(host, port);
        }
    }

    class WriteBytesAction extends Action {
        // Note that this class will maintain its own internal array in order to
        // make sure the incoming array of bytes will not be modified by the user.
        byte[] array;

        public WriteBytesAction(byte[] iarray, int ofs, int len) {
            // The copy is taken when the action is queued, so the caller may reuse its array right
            // after writeAll() returns.
            array = Arrays.copyOfRange(iarray, ofs, ofs+len);
        }

        @Override
        public void perform(SSLConnectionCoordinator cc) throws IOException {
            cc.sendIfConnected(array);
        }

    }

    Queue<Action> actionQueue = new LinkedList<Action>();

    boolean running = true;

    /**
     * Read thread function. It reserves space in the input buffer for the available data
     * (or 1024 bytes if none is reported), reads into it, and lets the input listener consume
     * as much of the buffered data as it can before reading again.
     */
    protected void readFunc() {
        Log.v(TAG, "Enter readFunc()");
        try {
            while (socket!=null) {
                int available = input.available();
                // When nothing is reported as available, a 1024-byte read is used, which blocks
                // until data arrives.
                if (available==0) available = 1024;
                // The offset must come from reserve(), and the array must be read again after it,
                // because reserve() may replace the array.
                int ofs = inputBuffer.reserve(available);
                int cnt = input.read(inputBuffer.data, ofs, available);
                // A return of -1 means end of stream, and it ends the loop through the catch
                // below.
                if (cnt<=0) throw new Exception("Bad return value "+cnt+" from read()");
                inputBuffer.commit(cnt);
                int consumed = inputListener.onDataAvailable(
                        inputBuffer.data, inputBuffer.start,
                        inputBuffer.end-inputBuffer.start);
                Log.v(TAG, "Consumed "+consumed+" out of "+
                        (inputBuffer.end-inputBuffer.start)+
                        " bytes of buffer.");
                // Bytes the listener did not consume stay in the buffer and are passed to it
                // again, together with the next read.
                inputBuffer.consume(consumed);
            }
            Log.i(TAG, "readFunc() socket is closed -- quitting");
        } catch (Exception x) {
            Log.e(TAG, "Exception in readFunc(): "+x.getMessage());
            x.printStackTrace();
        }
        Log.v(TAG, "readFunc() exiting");
        try {
            // Every way out of the read loop tears down the connection, so the listener always
            // gets onDisconnect().
            disconnect();
        } catch (IOException e) {
            Log.w(TAG, "disconnect() in readFunc() fails: " + e.getMessage());
            e.printStackTrace();
        }
        // The socket is set to null again even if disconnect() failed, so the poller sees the
        // state as disconnected and can reconnect.
        socket = null;
    }

    // The returned buffer is the live input buffer and can be changed by the caller.
    public IntrusiveByteBuffer peekInputBuffer() {
        return inputBuffer;
    }

    /**
     * Ask this system to re-create the connection. This will perform a disconnect and an
     * immediate reconnect even if there wasn't a connection before.
     */
    public void recreate(String host, int port) {
        Log.i(TAG, "SSLConnectionManager.recreate()");
        synchronized (this) {
            actionQueue.add(new RecreateAction(host, port));
            // This wakes the action thread waiting in actionFunc().
            this.notify();
        }
    }

    /**
     * Write the specified amount of data to the stream. This assumes that at least 'len' bytes
     * are available in the 'array' after the 'offset' point.
     */
    public void writeAll(byte[] array, int offset, int len) {
        synchronized (this) {
            actionQueue.add(new WriteBytesAction(array, offset, len));
            this.notify();
        }
    }

    /**
     * Disconnect the session (if currently connected).
     */
    void disconnect() throws IOException {
        Log.i(TAG, "SSLConnectionManager.disconnect()");
        if (socket!=null) {
            socket.close();
            Thread reader = readThread;
            // The read thread itself calls disconnect() and must not join itself.
            if (reader!=null && reader!=Thread.currentThread()) {
                try {
                    reader.join();
                } catch (InterruptedException e) {
                    Log.w(TAG, "InterruptedException in joining readThread()");
                }
            }
            readThread = null;
            socket = null;
            synchronized (this) {
                // Writes still queued for the old connection are dropped and are not sent on the
                // next one.
                actionQueue.clear();
            }
            inputListener.onDisconnect();
        }
    }

    /**
     * Connect to the specified HOST:PORT combination and set up the read thread.
     */
    void connect(String host, int port) throws IOException {
        Log.v(TAG, "connect()");
        if (socket==null) {
            try {
                SSLSocketFactory sf = (SSLSocketFactory) SSLSocketFactory.getDefault();
                socket = (SSLSocket) sf.createSocket();
                socket.setEnableSessionCreation(true);
                socket.setKeepAlive(true);
                socket.setNeedClientAuth(false);
                socket.setUseClientMode(true);
                // The server's certificate must name the host connected to.
                SSLParameters params = socket.getSSLParameters();
                params.setEndpointIdentificationAlgorithm("HTTPS");
                socket.setSSLParameters(params);

                socket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
                    @Override
                    public void handshakeCompleted(HandshakeCompletedEvent event) {
                        Log.v(TAG, "Handshake Completed: " + event.getCipherSuite());
                    }
                });

                InetSocketAddress remote = new InetSocketAddress(host, port);
                socket.connect(remote);
                input = socket.getInputStream();
                output = socket.getOutputStream();

                final SSLConnectionCoordinator cc = this;
                readThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        cc.readFunc();
                    }
                });
                // The read thread must start only after input and output are set, because
                // readFunc() uses them right away.
                readThread.start();
                Log.v(TAG, "calling onConnect()");
                inputListener.onConnect();
            } catch(IOException x) {
                Log.e(TAG, "Cannot connect to SSL host "+host+": "+x.getMessage());
                // A failed connect leaves socket at null, which lets the poller retry later.
                disconnect();
            }
        }
    }

    /**
     * If a connection exists, try to send data along it.
     */
    void sendIfConnected(byte[] array) throws IOException {
        if (socket==null) {
            // Writes made while disconnected are dropped; nothing is buffered for a later
            // connection.
            Log.w(TAG, "SSLConnectionManager.sendIfConnected() drops "+array.length+" bytes.");
        } else {
            output.write(array);
            output.flush();
        }
    }

    /**
     * Return the printable character if the character is printable, or the '.' character
     * if the character is outside of the range [32 <-> 127].
     */
    static char maybeChar(byte c) {
        return (c>=32 && c<=127)? (char)c : '.';
    }

    /**
     * The actionFunc() worker thread function will pop pending actions off the action queue
     * and perform the actions on the state of this connection, waiting while the queue is empty.
     */
    void actionFunc() {
        while (running) {
            Action todo;
            synchronized (this) {
                if (actionQueue.isEmpty()) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {}
                    // The loop checks the queue again after waking, because a wakeup can be
                    // spurious or the queue can have been emptied.
                    continue;
                }
                todo = actionQueue.remove();
            }
            try {
                Log.v(TAG, "performing action: "+todo.getClass().getName());
                todo.perform(this);
                Log.v(TAG, "Action complete: "+todo.getClass().getName());
            } catch (Exception x) {
                Log.e(TAG, "Error in ConnectionCoordinator.actionFunc() Action: "+x.getMessage());
                x.printStackTrace();
            }
        }
    }

    public boolean isConnected() {
        return socket!=null;
    }
}
