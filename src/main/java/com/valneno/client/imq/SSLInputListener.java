package com.valneno.client.imq;

/**
 * To make it possible for the SSL connection system to manage the SSL connections and read
 * threads this listener solutions is launched. The listener must implement the consumption of data
 * and signal when connections are created and torn down.
 */
public interface SSLInputListener {
    /**
     * The return value is the number of leading bytes consumed, from 0 to len. Any bytes left over
     * are passed again on the next call, once more data has been read.
     */
    public int onDataAvailable(byte[] array, int ofs, int len);
    public void onConnect();
    /**
     * This is called on the read thread or the action thread after the socket has been released.
     */
    public void onDisconnect();
}
