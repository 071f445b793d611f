package prirono;

import java.io.IOException;

import prirono.syncexec2.ShutdownableComponent;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * Superclass for classes that read or write bytes from a stream.
 */
public abstract class ByteStream2 extends ShutdownableComponent implements  ConnectionContext2 {
	
	public ByteStream2(SyncTSComponent owner) {
		super(owner);
	}
	
	/**
	 * This base class always reports itself as not open.
	 */
	public boolean isOpen() {
		return false;
	}
	
	/**
	 * Moving is not supported: the attempt is logged, this component is shut down and
	 * false is returned.
	 */
	public boolean moveTo(SyncTSComponent newOwner,
						  OctoBuffer userBounded1,
						  PacketHandler callback)
	{
		Log.log("Attempt to move "+this+" to "+newOwner,5,"socksys");
		failWithStatus(40025);
		return false;
	}
	
	/**
	 * Transfers bytes from a DataReader. If an IOException occurs, the stream is shut down
	 * and the number of bytes consumed so far is returned.
	 */
	public final int read(DataReader reader) {
		// A shut-down stream transfers nothing; unlike readUpTo, this returns 0 rather than -1.
		if (isShutDown()) return 0;
		int before = reader.available();
		try {
			return readBytes(reader);
		} catch (IOException e) {
			handleError(e);
			// The bytes consumed before the failure are derived from the drop in available().
			return before-reader.available();
		}
	}
	
	/**
	 * The protocol overloads this method to transfer the data.
	 *
	 * @param reader the DataReader to transfer
	 * @return the number of bytes transferred
	 */
	protected abstract int readBytes(DataReader reader) throws IOException;
	
	/**
	 * Transfers at most maxBytesRead bytes of the DataReader.
	 *
	 * @param maxBytesRead maximum number of bytes.
	 * @return the number of transferred bytes.
	 */
	public final int readLimited(DataReader reader, int maxBytesRead) {
		// If the reader already fits the limit, no limited view is needed.
		if (reader.available() <= maxBytesRead) return read(reader);
		int data_read = read(reader.limit(maxBytesRead));
		// The reader is advanced by the count read through the limited view.
		reader.skip((long) data_read);
		return data_read;
	}
	
	public final int readArray(byte[] array, int offset, int length) {
		return read(new OctoBuffer(array,offset,length));
	}
	
	/**
	 * Flushes the stream and removes the write listener.
	 */
	public final void close() {
		try {
			flush4();
		} catch (IOException e) {
			handleError(e);
		}
		// The writer is unregistered even when the flush failed.
		removeListener((StreamLink) null);
	}
	
	/**
	 * Protocols overload this method to forward it to the real flush.
	 */
	protected abstract void flush4() throws IOException;
	
	public final int readAll(OctoBuffer b) {
		// readAll is readUpTo with Integer.MAX_VALUE as minBytes.
		return readUpTo(b, Integer.MAX_VALUE);
	}
	
	public final int readUpTo(OctoBuffer b, int minBytes) {
		if (isShutDown()) return -1;
		int before = b.available();
		try {
			return readBounded(b,minBytes);
		} catch(IOException e) {
			handleError(e);
			// On failure, the bytes added so far are derived from the growth of available().
			return b.available() - before;
		}
	}
	
	protected abstract int readBounded(OctoBuffer b, int minBytes) throws IOException;
	
	final protected void handleError(IOException e) {
		Log.log(e,"Shutting down "+this+" due to exception",15,"socksys");
		failWithStatus(40102);
	}
}
