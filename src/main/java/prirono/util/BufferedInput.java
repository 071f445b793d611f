package prirono.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import prirono.Assert;

/**
 * Buffered wrapper around an InputStream. In particular:
 * <ul>
 *   <li>Can read in big chunks efficiently.
 *   <li>Can satisfy mark() in the buffer.
 *   <li>The underlying stream is closed only once.
 * </ul>
 */
final public class BufferedInput extends FilterInputStream {

    // Buffer that holds data read from the stream.
    protected byte[] buffer;

    // Index to next byte in buffer, -1 at end of stream.
    protected int pos = 0;

    // Index one past end of buffer content.
    protected int end;

    // Is mark set?
    protected boolean markSet = false;

    // True while the stream is open.
    protected final SyncBoolean open = new SyncBoolean(true);


    /**
     * Creates a new BufferedInput.
     *  
     * @param in input stream to wrap
     * @param size size of buffer
     */
    public BufferedInput(InputStream in, int size) {
        // The super constructor runs before the null check, so a null stream is rejected only
        // after FilterInputStream has stored it.
        super(in);
        if (in == null) 
            Assert.isTrue(false, "InputStream argument is null");
        if (size <= 0) 
            Assert.isTrue(false, "Size must be larger than 0");
        buffer = new byte[size];
        end = 0;
    }


    /**
     * Refill buffer from stream starting at overlap, return -1 if
     * stream is at end.
     */
    private int fill(int overlap) throws IOException {
        // Data lands at buffer[overlap..], so a fill at overlap = end keeps bytes kept for mark()
        // in front of the new data.
        int t = in.read(buffer, overlap, buffer.length - overlap);
        // On end of stream, end is left unchanged so the caller decides how to mark the stream as
        // ended.
        if (t == -1) return -1; else
            end = overlap + t;
        return t;
    }

    // -------- Check the state:

    /** Returns true if the input stream is closed */
    public boolean isClosed() {
        return !open.getValue();
    }

    /** Returns true if end of stream is reached */
    public boolean isEnded() {
        if (pos == -1) return true;
        else return false;
    }

    // -------- Ordinary input:
  
    /** Returns number of bytes available without blocking. */
    public int available() throws IOException {
        if (pos == -1) return 0;
        else
            return end - pos + in.available();
    }

    public int read() throws IOException {
        if (isClosed()) throw new IOException("BufInputRead is closed");
        if (pos == -1) return -1;
        // A loop, because the underlying read may return 0 bytes without reaching end of stream.
        while (pos >= end) {
            // Appending is possible only while a mark is held and the buffer still has room;
            // otherwise the marked bytes are dropped and the buffer is refilled from index 0.
            if (!markSet || end >= buffer.length) {
                // Replace buffer.
                if (fill(0) == -1) {
                    // pos = -1 is sticky: every later read returns -1 without touching the
                    // underlying stream.
                    pos = -1;
                    return -1;
                }
                markSet = false; pos = 0;
            }
            else {
                // Append to buffer:
                if (fill(end) == -1) {
                    pos = -1;
                    return -1;
                }
            }
        }
        // Masking turns the signed byte into 0..255, so a 0xFF byte is not mistaken for end of
        // stream (-1).
        return buffer[pos++] & 0xFF;
    }

    /**
     * Read one big chunk.  Returns an int telling how many bytes were read.
     */
    public int read(byte[] bb, int start, int count) throws IOException {
        if (isClosed()) throw new IOException("BufInputRead is closed");
        if (pos == -1) return -1;
        // The request fits in what is buffered, for example pos 10, end 100, count 50, so no
        // stream read is needed.
        if (pos + count <= end) {
            System.arraycopy(buffer, pos, bb, start, count);
            pos += count;
            return count;
        }
    
        // Partial copy from buffer, then read the rest.
        int copyLen = end - pos;
        System.arraycopy(buffer, pos, bb, start, copyLen);
        // The buffer is now empty and any mark is dropped, because the rest of the data is not
        // kept in the buffer.
        markSet = false; pos = 0; end = 0;
    
        // If the rest is at least one buffer long, it goes straight into bb, skipping the extra
        // copy through the buffer.
        if (count - copyLen >= buffer.length) { // Worthwhile reading directly?
            int t = in.read(bb,start + copyLen,count - copyLen);
            if (t < 0) {
                pos = -1;
                // Bytes already copied are returned first; -1 is returned only when nothing at all
                // was delivered.
                return (copyLen == 0) ? -1 : copyLen;
            }
            else return copyLen + t;
        }
        else {
            // Read to local buffer, then copy to bb:
            if (fill(0) < 0) {
                pos = -1;
                return (copyLen == 0) ? -1 : copyLen;
            }
            // One refill may hold more or fewer bytes than still wanted; the surplus stays
            // buffered for the next read.
            int amountToCopy = Math.min(end - pos,count - copyLen);
            System.arraycopy(buffer, pos, bb, start + copyLen, amountToCopy);
            pos += amountToCopy;
            return copyLen + amountToCopy;
        }
    }

    /**
     * Appends bytes up to and including the first byte equal to ch, or up to end of stream, where
     * the stream is then marked as ended.
     */
    public void readUntil(ByteArray bb, char ch) throws IOException
    {
        if (isClosed()) throw new IOException("BufInputRead is closed");
        while (pos != -1) {
            int i = pos;
            while (i < end) {
                // The comparison is byte against char, so only delimiters in the range 0..127 can
                // match a byte.
                if (buffer[i] == ch) {
                    // +1 to write the delimiter as well.
                    int length = i - pos + 1;
                    bb.writeBytesRange(buffer, pos, length);
                    pos += length;
                    return;
                }
                i++;
            }
            // A partial run without the delimiter is saved before fill(0) overwrites the buffer.
            if (i != pos) bb.writeBytesRange(buffer, pos, i-pos);
            if (fill(0) < 0) {
                pos = -1;
                return;
            }
            pos = 0; markSet = false;
        }
    }

    /**
     * Attempt to skip over n bytes.  Returns value of skip() from
     * underlying stream on any bytes not satisfied by the buffer.
     */
    public long skip(long n) throws IOException {
        if (isClosed()) throw new IOException("BufInputRead is closed");
        if (pos == -1) return 0;
        // The skip fits in the buffer, so only pos moves.
        if (pos + n <= end) {
            pos += n; return n;
        }
        long copy = end - pos;
        // Buffered bytes are counted as skipped and then dropped; the rest is passed to the
        // underlying skip.
        markSet = false; pos = 0;
        end = 0;
        
        long t = in.skip(n - copy);
        if (t < 0) {
            pos = -1;
            return copy;
        }
        else return copy + t;
    }

    // -------- Mark and reset:

    /**
     * Mark can be set at the current position.  Call reset() to return to it.
     * readLimit is not used.
     */
    public void mark(int readLimit) {
        // Once the stream has ended, mark does nothing, so a later reset fails unless a mark was
        // already set.
        if (pos == -1) {
            return;
        }
        // Unread bytes move to the start of the buffer so that pos 0 is the mark; reset() just
        // sets pos back to 0.
        System.arraycopy(buffer,pos,buffer,0,end - pos);
        end -= pos;
        pos = 0;
        markSet = true;
    }

    /** attempt to return to position set by mark(). */
    public void reset() throws IOException {
        if (isClosed()) throw new IOException("BufInputRead is closed");
        // The mark survives only while reads stay in the buffer or append to it; a full refill
        // clears markSet.
        if (markSet) pos = 0;
        else throw new IOException("Mark position invalid");
    }

    /** Returns true. (mark is supported) */
    public boolean markSupported() {
        return true;
    }

    // -------- Close:

    /** Closes the stream; later calls do nothing. */
    public void close() {
        // The flag is flipped atomically, so only the first close() reaches the underlying stream;
        // its IOException is ignored.
        if (!open.getAndSetValue(false)) return;
        try {
            super.close();
        } catch (IOException e) {}
    }

}
