/*
 * Lends the spare space at the end of an OctoBuffer's array as a ByteBuffer for direct writes,
 * then reports the bytes written back to the target. wrap and release must alternate, as the inUse
 * asserts enforce.
 */
package prirono.util;

import java.nio.ByteBuffer;

import prirono.Assert;
import prirono.OctoRuntimeException;

public final class WritableBufferWrapper
{
    private final int chunkSize;
    
    public WritableBufferWrapper(final int chunkSize) {
	this.chunkSize = chunkSize; 
    }
    
    private OctoBuffer target;
    /** Set while a wrapped buffer is handed out and not yet released. */
    private boolean inUse;
    /** Set once the extra reserve has been made for a target that is wrapped again. */
    private boolean fresh;
    private int offset;
    private ByteBuffer buffer;
    
    public ByteBuffer wrap(final OctoBuffer target) {
	Assert.isTrue(target != null, "prirono.util.wrapper.WritableByteBufferFromOctoBuffer.java(WritableByteBufferFromOctoBuffer.java:52)");
	Assert.isTrue(!inUse, "prirono.util.wrapper.WritableByteBufferFromOctoBuffer.java(WritableByteBufferFromOctoBuffer.java:53)");
	inUse = true;
	// On the first re-wrap of the same target, the array grows once to at least 2*chunkSize; e.g.
	// chunkSize 1024, length 1500 and digestLength 300 give addSpace 1748.
	if (this.target == target) {
	    if (!fresh) {
		fresh = true;
		final int reserve = 2 * chunkSize;
		if (target.toArray().length < reserve) {
		    final int addSpace = reserve - target.digestLength();
		    target.reserveWrite(addSpace);
		    target.unskip(addSpace);
		}
	    }
	} else {
	    // A new target resets fresh, so its own re-wrap gets the extra reserve.
	    this.target = target;	
	    fresh = false;
	}
	// Spare space is array length minus digestLength; e.g. chunkSize 1024, array 2048 and
	// digestLength 1500 leave 548, so another chunkSize is reserved.
	if (chunkSize-(target.toArray().length-target.digestLength())>0) {
	    target.reserveWrite(chunkSize); 
	    target.unskip(chunkSize);
	}

	int capacityRight;
	if (target.isEmpty2() || target.capacity() == 0) {
	    capacityRight = target.toArray().length-target.digestLength();
	} else {
	    capacityRight = target.toArray().length - target.getWriteIndex();
	    // With too little room past the write index, compact is expected to leave capacity 0, and
	    // the room is then measured again.
	    if (capacityRight < chunkSize) {
		target.compact();
		if (target.capacity() != 0) {
		    Assert.isTrue(false, "prirono.util.wrapper.WritableByteBufferFromOctoBuffer.java(WritableByteBufferFromOctoBuffer.java:121)");
		}
		capacityRight = target.toArray().length - target.getWriteIndex();
	    }
	}
	return buffer = ByteBuffer.wrap(target.toArray(), offset = target.getWriteIndex(), capacityRight);
    }    
    
    public void release() {
	Assert.isTrue(inUse, "prirono.util.wrapper.WritableByteBufferFromOctoBuffer.java(WritableByteBufferFromOctoBuffer.java:136)");
	inUse=false;
	if (buffer.array() != target.toArray()) {
	    throw new OctoRuntimeException("This case needs to be covered somehow.");
	}
	// ByteBuffer.wrap starts the position at offset, so the difference is the count of bytes
	// written since wrap.
	final int amount = buffer.position() - offset;
	target.reserveWrite(amount);
	// The buffer is kept only while at least chunkSize remains in it.
	if (buffer.remaining()<chunkSize) {
	    // Release it from our grasps
	    buffer = null;
	}
    }

}
