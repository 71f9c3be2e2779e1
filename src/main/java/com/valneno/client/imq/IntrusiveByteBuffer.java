package com.valneno.client.imq;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;
import java.util.Arrays;

/**
 * This class encapsulates an intrusive buffer which starts off at some capacity specified in
 * the ctor and will only resize if needed. It may also allow the internal buffer to be used
 * directly by callees in order to write bytes directly to the buffer without needing a copy.
 */
public class IntrusiveByteBuffer {

    // Internal array of bytes
    public byte[] data;

    // Start of current data in the buffer. This is the position to be consumed next.
    public int start;

    // End of current data in the buffer. This is the position after the last committed
    // byte. The area above this is uncommitted space (write area).
    public int end;

    /**
     * Create a new instance with the given start size and positions.
     * @param size Initial capacity of the internal array.
     */
    public IntrusiveByteBuffer(int size) {
        data = new byte[size];
        start = 0;
        end = 0;
    }

    /**
     * Make sure that this can support the specified number of uncommitted bytes at its end.
     * If it can't the buffer WILL be reallocated.
     * @param bytes Number of uncommitted bytes to reserve above the end pointer.
     * @return Offset of the reserved buffer area (= end).
     */
    public synchronized int reserve(int bytes) throws Exception {
        if (bytes<0) throw new Exception("reserve() requires a positive amount.");
        // Nothing moves while the request fits above end; otherwise the committed bytes are moved
        // to index 0, either in the same array or in a new one.
        if (end+bytes>data.length) {
            // The committed size plus the request is compared to the whole array, so moving the
            // data to the front is enough whenever the sum fits.
            if (end-start+bytes>data.length) {

                // Not enough room even after compacting: allocate a larger array holding the
                // committed data plus a gap of twice the request, half the old end and 1k.
                data = compactCopyWithGap((int)(bytes*2+end*0.5+1024));
                // Example: with start 100, end 900, a 1024-byte array and a 500-byte request, the
                // new array holds 800 committed bytes plus a gap of 1000+450+1024, 3274 bytes in
                // all.
            } else {
                // Enough room after compacting: move the committed data to the front in place.
                System.arraycopy(data, start, data, 0, end-start);
            }
            // Both branches place the committed data at index 0, so end becomes the committed
            // length and start becomes zero.
            end -= start;
            start = 0;
        }
        // Any offset taken before this call is stale if the array moved, so callers must index
        // data only with this return value.
        return end;
    }

    /**
     * Write cnt bytes of data from the data[ofs] into the internal array. This may cause the array
     * to be automatically resized to fit the incoming bytes.
     */
    synchronized public void write(byte[] data, int ofs, int cnt) throws Exception {
        int pos = reserve(cnt);
        // This copies into the offset returned by reserve(), never into the old end, because
        // reserve() may have moved the data.
        System.arraycopy(data, ofs, this.data, pos, cnt);
        commit(cnt);
    }

    /**
     * Return a new array that holds the currently committed data followed by
     * gapBytes of free space.
     */
    synchronized public byte[] compactCopyWithGap(int gapBytes) {
        byte[] ret = new byte[end-start+gapBytes];
        System.arraycopy(data, start, ret, 0, end-start);
        return ret;
    }

    /**
     * Return a new byte[] copy of the committed data.
     */
    synchronized public byte[] getArray() {
        return Arrays.copyOfRange(this.data, this.start, this.end);
    }

    /**
     * Consume the first amount bytes from the start of the buffer between the start
     * and end positions.
     */
    synchronized public void consume(int amount) throws IOException {
        // Negative amounts are rejected too, so start can never pass end or fall below its old
        // value.
        if (amount<0 || amount>end-start) {
            throw new IOException("Attempt to consume "+amount+" which is more than available "+(end-start)+".");
        }
        this.start += amount;
    }

    /**
     * Commit the bytes from &lt;end, end+amount&gt; such that they become part
     * of the committed data (for example be available for consumption), and it is no longer possible
     * to reserve them using reserve().
     */
    synchronized public void commit(int amount) throws IOException {
        // The check is split in two so that end+amount is never computed, which could overflow int
        // for a large amount.
        if (amount>this.data.length || this.end>this.data.length-amount) {
            throw new IOException("Attempt to commit past data in commit().");
        }
        end += amount;
    }

    /**
     * Create a CodedInputStream object that represents all comitted data in this buffer.
     */
    synchronized public CodedInputStream codedInputStream() {
        // The stream reads the live array, so a later reserve(), write() or consume() can change
        // what it sees.
        return CodedInputStream.newInstance(data, start, end-start);
    }
}
