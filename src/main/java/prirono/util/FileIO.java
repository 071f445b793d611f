/*
 * Static helpers for whole-file byte I/O. writeFile, which writeBytes and writeText call, writes a
 * byte range and deletes the file unless both the write and the close succeed. Reads go through
 * readBuffer or OctoBuffer.readFrom, capped at a decode limit; the methods that open a file close
 * it in finally, while readBuffer leaves the caller's stream open. The close helpers swallow
 * IOException so cleanup code can call them.
 */
package prirono.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public final class FileIO {
    /**
     * Writes the bytes to the file; the file is deleted if writing or closing fails.
     **/
    public static void writeFile(byte[] bytes, int off, int len, File file)
        throws IOException {
        // Opened before the try, so if opening fails the exception propagates and no delete runs.
        FileOutputStream os = new FileOutputStream(file);
        boolean success = false;
        boolean closed = false;
        try {
            os.write(bytes,off,len);
            success = true;
        } finally {
            try {
                os.close();
                closed = true;
            } finally {
                // In the inner finally, so the file is deleted even when close itself throws.
                if (!success || !closed) {
                    file.delete();
                }
            }
        }
    }

    public static void writeBytes(byte[] bytes, File file)
        throws IOException {
        writeFile(bytes,0,bytes.length, file);
    }

    public static void writeText(String text, File file) throws IOException {
        writeBytes( BaseCodec.stringToBytes(text),file);
    }

    /**
     * Reads until the array is full or the end of the file is reached.
     * @return the number of bytes read
     **/
    public static int readFully(RandomAccessFile in, byte[] b) throws IOException {
        int length = 0;
        while (length < b.length) {
            // read may return fewer bytes than asked; a negative count means end of file, so the
            // loop stops short and the returned length tells how much of b is filled.
            int i = in.read(b, length, b.length-length);
            if (i < 0) break;
            length += i;
        }
        return length;
    }


    public static void closeRandomAccess(RandomAccessFile f) {
        if (f == null) return;
        try {
            f.close();
        } catch (IOException _e) { /**/ }
    }


    /**
     * @return an OctoBuffer containing at most _decodeLimit bytes of the file
     **/
    public static OctoBuffer readFile(File file, int _decodeLimit) throws IOException {
        InputStream fis = new FileInputStream(file);
        try {
            return readBuffer(fis,_decodeLimit);
        } finally {
            closeStream(fis);
        }
    }

    public static int readFileInto(OctoBuffer _dst,  File file, int _decodeLimit) throws IOException {
        InputStream fis = new FileInputStream(file);
        try {
            return _dst.readFrom(fis,_decodeLimit, true);
        } finally {
            closeStream(fis);
        }
    }

    public static byte[] readBytes(InputStream fis, int _decodeLimit) throws IOException {
        return readBuffer(fis,_decodeLimit).drainAll();
    }

    /**
     * Reads at most _decodeLimit bytes from the stream; the stream is not closed.
     **/
    public static OctoBuffer readBuffer(InputStream stream, int _decodeLimit) 
        throws IOException {
        // Initial capacity is max(256, min(available, limit)); e.g. available 10 with limit 1000
        // gives 256, and available 5000 gives 1000.
        OctoBuffer dst1 = new OctoBuffer(MathUtil.clamp(256,stream.available(),_decodeLimit));
        dst1.readFrom(stream,_decodeLimit, true);
        return dst1;
    }

    public static OctoBuffer readBufferFrom(AbstractInput _from, int _decodeLimit) 
        throws IOException {
        return readBuffer(_from,_decodeLimit);

    }

    public static boolean closeStream(InputStream stream) {
        if (stream == null) return true;
        try {
            stream.close();
            return true;
        } catch (IOException _e) {
            return false;
        }
    }

    
}
