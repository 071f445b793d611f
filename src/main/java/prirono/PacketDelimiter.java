/*
 * Base for framers that move buffered data out to a SocketListener2. delimiter holds the block
 * being sent and buffer holds the writable OctoBuffer made by ensureBuffer, while holding and sent
 * track whether a buffered message is in progress and whether part of it has gone out. process
 * transforms the block again and again and hands each result to the listener from a Provider until
 * the block is empty; reset clears this state. Subclasses supply wrap, canHandle and transform,
 * and may override canWrap and canBuffer, which return false by default.
 */
package prirono;

import prirono.util.BinaryData;
import prirono.util.ByteStream;
import prirono.util.ContextException;
import prirono.util.DataBlock;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

public abstract class PacketDelimiter {

    public final int minSize;
    public final int maxSize;
	public int pending;
	public boolean sent;
	public boolean holding;
	public OctoBuffer buffer;
	public DataBlock delimiter;
	protected PacketDelimiter(int minSize, int maxSize)
	{
	    this.minSize = minSize;
	    this.maxSize = maxSize;
	}
	public abstract OctoBuffer wrap(OctoBuffer buffer)
	throws OverlongPackageException;

	public boolean canWrap(final OctoBuffer target_buffer, final int limit) throws OverlongPackageException {
	    return false;
	}

	/**
	 * Copies the reader's remaining data into the target when canWrap accepts that amount;
	 * otherwise it only logs, so with the default canWrap nothing is copied.
	 */
	public final void wrapTo(final OctoBuffer target_buffer, final DataReader reader) throws OverlongPackageException {
	    if(this.canWrap(target_buffer, reader.remaining())) {
		target_buffer.writeFrom((ByteStream) reader);
	    }
	    else {
		Log.logWithData(this + " cannot wrap messages correctly", 5, "socksys", this);
	    }
	}

	public abstract boolean canHandle(OctoBuffer buffer, String mime);

	public abstract DataBlock transform(DataBlock block) throws ContextException;

	public boolean canBuffer(final BinaryData payload) {
	    return false;
	}

	public final int pendingCount() {
	    // The digestLength of the current block, or 0 when no block is held.
	    return this.delimiter==null?0:this.delimiter.digestLength();
	}

	public final void reset() {
	    this.buffer = null;
	    this.delimiter = null;
	    this.holding = false;
	    this.sent = false;
	}

	public final boolean process(final Provider provider)
	throws ContextException {
	    // pending is cleared on each call, and getWindow compares against it.
	    this.pending=0;
	    //Initial state?
	    if(this.delimiter == null) {
		return true;
	    }
	    while(!this.delimiter.isEmpty()) {
		//Get send target
		SocketListener2 asp = provider.getValue();
		// No listener: the block is kept only if canBuffer allows it; transform still runs and is
		// expected to return null here.
		if(asp == null) {
		    if (this.canBuffer(this.delimiter) == false) {
			return false;
		    }
		    DataBlock oob = (this.transform(this.delimiter));
		    if (oob != null) {
			Assert.verify(false, "Oops, there should have been OOB here");
		    }
		    return true;
		}
		else {
		    final DataBlock result = this.transform(this.delimiter);
		    if(result == null) {
			return false;
		    }
		    final OctoBuffer returnBuffer = (result instanceof OctoBuffer)?((OctoBuffer)result):null;
		    // The chunk flag is set only while holding a buffer and either some part was already
		    // sent or digestLength*2+300 exceeds the block limit; e.g. digestLength 400 with limit
		    // 1000 gives 1100 > 1000, which sets it.
		    final int chunkLimit = (this.holding && (this.sent || this.delimiter.digestLength()*2 +300 >  this.delimiter.limit()))?1:0;
		    OctoBuffer sourceBuffer = null;
		    if(returnBuffer != null) {
			// A result of a different class is delivered with the flag true, and the loop moves on
			// to the next transform.
			if(result.getClass() !=  this.delimiter.getClass()) {
			    asp.onPacket(result, true, returnBuffer);
			    continue;
			}
			else if(this.buffer == this.delimiter && this.delimiter.isEmpty()) {
			    // When the current block is the buffer itself and is now empty, this is the last
			    // chunk and it is passed as the source buffer.
			    sourceBuffer = returnBuffer;
			}
		    }
		    if(asp.onPacket(result, chunkLimit!=0, sourceBuffer)) {
			// An accepted last chunk resets all state; an accepted partial chunk sets sent and
			// drops buffer, so ensureBuffer makes a fresh one.
			if(sourceBuffer != null) { //last chunk
			    this.reset();
			    return true;
			}
			else {
			    this.sent = true;
			    this.buffer = null;
			}
		    }
		    else {
			if(sourceBuffer != null) { //last chunk
			    if(!this.delimiter.isEmpty()) {
				Assert.verify(false, "prirono.socket3.packet.implutil.PacketDelimiter.java(PacketDelimiter.java:396)");
			    }
			    return true;
			}
			else {
			    // A rejected chunk that is not the last one loops again and retries transform.
			    continue;
			}
		    }
		}
	    }
	    return true;
	}

	public final OctoBuffer ensureBuffer() {
	    // A new buffer starts empty or as a slice of the current block from offset 0, then becomes
	    // the current block with holding set and sent cleared.
	    if(this.buffer == null) {
		if(this.delimiter == null) {
		    this.buffer = new OctoBuffer();
		}
		else {
		    this.buffer = (OctoBuffer) this.delimiter.slice(0);
		}
		this.delimiter = this.buffer;
		this.sent = false;
		this.holding = true;
	    }
	    return this.buffer;
	}

	/**
	 * Example: with no block the result is 200; digestLength 50 with pending 80 gives 30; pending
	 * 0 with limit 150 gives 100; if the limit does not exceed digestLength, the result is 200.
	 */
	public final int getWindow() {
	    if(this.delimiter == null) {
		return 200;
	    }
	    int pipeline = this.delimiter.digestLength();
	    if(this.pending > pipeline) {
		return (this.pending-pipeline);
	    }
	    pipeline = this.delimiter.limit() - pipeline;
	    if(pipeline > 0) {
		return(pipeline);
	    }
	    return 200;
	}
}
