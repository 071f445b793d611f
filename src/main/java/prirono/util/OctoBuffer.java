package prirono.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import prirono.Assert;
import prirono.Log;
import prirono.collections.util.Comparators;
import prirono.platform.PlatformInfo;

/**
 * A byte array backed ring buffer for sequential parsing and writing of binary data.
 * 
 * Data is appended at the end and read from the beginning. The buffer grows automatically when more room is needed.
 * Every byte has a stream position; reading advances the position of the first readable byte.
 */

public class OctoBuffer implements DataBlock, ByteSink, BufferChain, ByteSequence, ByteSource, DataSource {

	private long streamPosition;
	private long mark;

	private int writeIndex;
	private int readIndex;
	private int count;
	private byte[] data;

	/**
	 * Creates a new byte buffer with the given capacity
	 */
	public OctoBuffer(int capacity, boolean zeroed) {
		if (capacity == 0)
			data = ArrayUtil.EMPTY_BYTES;
		else if (zeroed)
			data = new byte[capacity];
		else
			data = new byte[capacity];
		clear();
	}
	
	/**
	 * Creates a new byte buffer with the given capacity
	 */
	public OctoBuffer(int capacity) {
		this(capacity, false);
	}
	
	/**
	 * Creates a new byte buffer with a default capacity
	 */
	public OctoBuffer() {
		this(52);
	}

	/**
	 * Wrap an existing array into a buffer. Uses the existing array without copying it.
	 * 
	 * @param startPosition
	 * @param array
	 * @param offset
	 * @param length
	 */
	public OctoBuffer(long startPosition, byte[] array, int offset, int length) {

		if ( (offset != 0) && (offset >= array.length) ) 
			Assert.check(false, "Attempt to start OctoBuffer from offset "+offset+" in "+array.length+"-byte array" );
		if ( length > array.length  ) 
			Assert.check(false, "Attempt to create "+length+"-byte OctoBuffer from "+array.length+"-byte array" );
		
		if (array.length == 0)
			data = ArrayUtil.EMPTY_BYTES;
		else
			data = array;
		streamPosition = startPosition;
		mark = startPosition;
		count = length;
		readIndex = offset;
		writeIndex = readIndex + count;
		if (writeIndex >= data.length)
			writeIndex -= data.length;
	}
	
	public OctoBuffer(byte[] bs, int i, int j) {
		this(0, bs, i, j);
	}

	/**
	 * Wraps an existing array into a buffer. Uses the existing array without copying it.
	 * 
	 * @param bytes
	 */
	public OctoBuffer(byte[] bytes) {
		this(0, bytes, 0, bytes.length);
	}
	
	
	/**
	 * Make sure that buffer has reserve-bytes space left for writing. Re-allocates when needed. 
	 * 
	 * @param reserve
	 */
	private void ensureCapacity(int reserve) {
		// The sum is done in long so that a huge reserve cannot overflow int before the check
		// against Integer.MAX_VALUE.
		long neededCapacity = reserve + (long)count;
		if (neededCapacity > Integer.MAX_VALUE) throw new OutOfMemoryError("Had "+count+" bytes. Wanted additional "+reserve+" bytes");
		
		// The starting size is at least 2, because for 0 or 1 the *3/2 step would never grow
		// (1*3>>>1 == 1) and the loop would not end.
		long newSize = Math.max(2, data.length);
		// The loop uses <=, so the new array is always strictly larger than count+reserve. From 52
		// with 60 needed: 52 -> 78.
		while (newSize <= neededCapacity) {
			newSize = (newSize * 3) >>> 1; //make array 50% larger
		}
		if (newSize > Integer.MAX_VALUE)
			newSize = Integer.MAX_VALUE;
		if (newSize == data.length) {
			Log.log("Asked for resize octobuffer, when not needed: "+data.length+" "+reserve, 5, "OctoBuffer" );
			return;
		}
		if (newSize > 32 * 1024 * 1024 ) { // log warning if more than specified amount of bytes reserved
			Log.log("Octobuffer resized to more than error size; needs "+data.length+" + "+reserve+", allocated "+newSize, 5, "OctoBuffer" );
		}
		
		byte[] newData = new byte[(int) newSize];


		// The readable bytes are unrolled into the new array starting at index 0. Contiguous data
		// takes one copy; wrapped data takes two copies, the tail part first and then the part
		// that wrapped around to the start.
		if ( (readIndex+count) <= data.length) {
			System.arraycopy(data, readIndex, newData, 0, count);
		} else if (count != 0) {
			int longBit = data.length - readIndex; 
			System.arraycopy(data, readIndex,newData, 0, longBit);
			System.arraycopy(data, 0,newData, longBit, writeIndex);
		}
		
		// The mark is reset here because the buffer is being relaid out. Any mark taken earlier,
		// before the current read position, is lost.
		mark = streamPosition;
		readIndex = 0;
		writeIndex = count;
		data = newData;
	}
	
	private void commitWrite(int length) {
		writeIndex += length;
		if (writeIndex >= data.length)
			writeIndex -= data.length;
		count += length;
	}
	
	private void uncommitWrite(int length) {
		writeIndex -= length;
		if (writeIndex < 0) //going back to less
			writeIndex += data.length;
		count -= length;
	}
	
	/**
	 * Advance by commit a read and committing a forward-seek
	 * 
	 * @param length
	 */
	private void advanceRead(int length) {
		readIndex += length;
		if (readIndex >= data.length)
			readIndex -= data.length;
		count -= length;
		streamPosition += length;
	}
	
	/**
	 * Step back from a read and a back-seek 
	 * @param length
	 */
	private void rewindRead(int length) {
		readIndex -= length;
		if (readIndex < 0)
			readIndex += data.length;
		count += length;
		streamPosition -= length;
	}

	
	/**
	 * Throws exception on no available data.
	 * @param position
	 * @param length
	 * @return Index in the internal array
	 */
	private int physicalIndex(long position, int length) {
		// The whole span [position, position+length) must sit inside the readable window
		// [streamPosition, streamPosition+count). Otherwise it throws, so the index returned
		// always points at readable data.
		if (streamPosition > position || streamPosition + count < position + length) 
			throw new IntervalIndexException(position, length, streamPosition, streamPosition + count);
		// The offset is below count, which is at most data.length, so the sum is below
		// 2*data.length and a single subtraction is enough to wrap it.
		int index = readIndex + (int)(position - streamPosition);
		if (index >= data.length )
			index -= data.length;
		return index;
	}
	
	/**
	 * Prepare writing at the given position. Will extend buffer as needed.
	 * @param position
	 * @param length
	 * @return Index in the internal array
	 */
	private int indexForWrite(long position, int length) {		
		// When writing before the first readable byte, the window is first moved back with seek so
		// that position becomes the start of the window.
		if (streamPosition > position) {
			this.seek(position);
		}				
		int index = (int)(position - streamPosition);
		if (index + length > data.length ) {
			// The growth request is the part of the write past the readable data, which ensureCapacity
			// adds to count.
			ensureCapacity(index + length  - count );
		}
		// Only the part of the write that goes past the current end is committed. An overwrite
		// that stays inside the readable data leaves count unchanged.
		commitWrite((int)Math.max(0, (position+length)-(streamPosition+count)));
		index += readIndex; 
		if (index >= data.length )
			index -= data.length;
		return index;
	}
		
	@Override
	public long reserveWrite(int length) {
		if (count + length > data.length)
			ensureCapacity(length);
		commitWrite(length);
		// The return value is the stream position of the first reserved byte. The bytes are
		// counted as readable now, but their content is whatever the array already held there.
		return streamPosition + count - length;
	}

	/**
	 * Guarantees that there are writableBytes bytes in the buffer
	 * @param reserve
	 */
	public void ensureWritable(int reserve) {
		if (count + reserve > data.length)
			ensureCapacity(reserve);
	}
	
	
	/**
	 * @return Returns the length of the internal byte array
	 */
	public int arrayLength() {
		return data.length;
	}
	
	/**
	 * Get the available write room of this byte buffer before it has to grow.
	 * 
	 * @return Return the number of bytes left in the buffer 
	 */
	public int remainingCapacity() {
		return data.length - count;
	}
	
	
	/**
	 * Copy data to beginning of internal array. No-op if already compact. 
	 */
	public void compact() {
		if (readIndex == 0)
			return;				
		if (!isEmpty2()) {
			System.arraycopy(data, readIndex, data, 0, count);				
		}
		else {
			// Readable data that wraps is rotated in place only when the front part, writeIndex
			// bytes, fits below readIndex. Otherwise a fresh array is used.
			if (digestLength() <= readIndex) {
				int longBit = data.length - readIndex; 
				// The front part is moved up first, to the space freed past the tail length,
				// before the tail is copied down over index 0. Doing it the other way round would
				// overwrite the front part.
				System.arraycopy(data, 0, data, longBit, writeIndex); //first, as we have space
				System.arraycopy(data, readIndex, data, 0, longBit);
			} else {
				byte[] bs = new byte[data.length];
				int length = (data.length - readIndex); 
				System.arraycopy(data, readIndex, bs, 0, length);
				System.arraycopy(data, 0, bs, length, writeIndex);	
				data = bs;

			}
		}
		readIndex = 0;
		writeIndex = count;
	}
	

	
	/**
	 * index is a physical array index, and a negative one is first moved up by data.length. The
	 * range is split at the array end in the same way as write(long,int,byte[]): for length 5
	 * starting 2 bytes before the end, 2 bytes are XORed at the end and 3 at the start.
	 */
	private void xorRange(int index,int length,int theByte) {
		if (index<0) index += data.length;
		int xorLeadupLength = Math.min(data.length-index,length); 
	    for (int i=0; i<xorLeadupLength; ++i) {
	    	data[index+i] ^= theByte;
	    }
	    if (xorLeadupLength==length)
	    	return;
	    for (int i=0; i<(length-xorLeadupLength); ++i) {
	    	data[i] ^= theByte;
	    }
	}

	@Override
	public void xorAt(long position, int length, int theByte) {
		xorRange(physicalIndex(position, length), length, theByte);
	}

	/**
	 * XORs the given range with the <m>keymaterial</m>, repeating the key material as needed
	 * 
	 * @param position Stream position to start from
	 * @param length Length of data to change
	 * @param keymaterial Source material
	 */
	@Override
	public void write(long position, int length, byte[] keymaterial) {
		if (keymaterial == null || keymaterial.length == 0) {
			return;
		}
		
		if (keymaterial.length==1) { // simple case: xor all with the value
			xorAt(position, length, keymaterial[0]);		    
		    return;
		}
		
		int index = physicalIndex(position,length);
		if (index<0) index += data.length;
	    int xorLeadupLength = Math.min(data.length-index, length);
	    int keymaterialIndex = 0; 
	    // Covers the bytes from index up to the array end. If the range wraps, the second loop
	    // carries on from array index 0 without resetting keymaterialIndex, so the key stays in
	    // phase across the wrap.
	    for (int i=0; i<xorLeadupLength; ++i) {
	    	data[index+i] ^= keymaterial[keymaterialIndex];
	    	keymaterialIndex ++;
	    	if (keymaterialIndex >= keymaterial.length)
	    		keymaterialIndex = 0;
	    }
	    if (xorLeadupLength==length)
	    	return;
	    for (int i=0; i<(length-xorLeadupLength); ++i) {
	    	data[i] ^= keymaterial[keymaterialIndex];
	    	keymaterialIndex++;
	    	if (keymaterialIndex >= keymaterial.length)
	    		keymaterialIndex = 0;
	    }
	}
	
	
	
	/**
	 * Returns a view of the buffer, sharing the internal array.
	 * 
	 * @param offset
	 *            Start of view
	 * @param length
	 *            Max length of view
	 * @return
	 */
	public DataBlock slice(int offset, int length) {
		if (offset < 0) throw new ArrayIndexOutOfBoundsException(offset);

		// A length that is larger than the bytes left after offset is cut down to them. The view
		// shares data, so writing through either object changes the other.
		length = Math.min(length, count - offset);
			
		if (length <= 0) {
			return DataReader.EMPTY;
		}
			
		int index = offset + readIndex;
		if (index >= data.length)
			index -= data.length;
		
		// This view constructor works out writeIndex from index+length and wraps it, so a slice
		// may wrap in the same way as its parent.
		return new OctoBuffer(streamPosition + offset, data, index, length);
	}
	
	@Override
	public DataBlock head(int maxLength) {
		int length = Math.min(maxLength, count);
		if (length <= 0) {
			return DataReader.EMPTY;
		}
		return new OctoBuffer(streamPosition, data, readIndex, length);
	}
	
	/**
	 * Return a simple view on the data. Same as a .duplicate and .limit call in regular ByteBuffers.
	 * 
	 * @return
	 */
	public DataBlock readableView() {
		return head(count);
	}

	/**
	 * Replaces the internal array with the given one and makes its first bytes readable.
	 * 
	 * NOTE: This <b>does not copy</b> the underlying array, it just wraps the buffer over.
	 * 
	 * @param bytes External byte array to wrap
	 * @param bytesLength Number of readable bytes
	 */
	public void wrap(byte[] bytes, int bytesLength) {
		
		clear();
		data = bytes;
		
		// bytesLength is capped at the array length. Stream position and mark start again at 0
		// because clear() runs before the array is swapped in.
		if (bytesLength > data.length) bytesLength = data.length;
		commitWrite(bytesLength);
	}
	

	@Override
	public int digestLength() {
		return count;
	}

	@Override
	public int remaining() {
		return digestLength();
	}

	@Override
	public boolean isEmpty3() {
		if (count == 0) return true;
		return false;
	}


	@Override
	public boolean isValid() {
		return isEmpty3();
	}
	

	/**
	 * Returns the internal array (not a copy).
	 * 
	 * @return
	 */
	@Override
	public byte[] toArray() {
		return data;
	}

	public int capacity() {
		return readIndex;
	}
	

	/**
	 * 
	 * @return The index in the internal array where the next byte is written
	 */
	public int getWriteIndex() {
		return writeIndex;
	}

	/** Checks if the readable data wraps around the end of the internal array */
	public boolean isEmpty2() {
		if ( (readIndex+count) <= data.length) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Get the <i>the position in the stream that this SequentialDataReader represents</i>
	 */
	@Override
	public long position() {
		return streamPosition;
	}
	
	public long getEndPosition() {
		return streamPosition + count;
	}
	
	@Override
	public boolean isEmpty() {
		return false;
	}

	/**
	 * Set the mark at its current position, so that {@link #resetPosition()} can reset the position to the mark.
	 */
	@Override
	public void mark() {
		mark = streamPosition;
	}

	/**
	 * Moves the read position back to the mark.
	 */
	public void resetPosition() {
		// This relies on mark <= streamPosition. If a resize or clear has moved mark, the length
		// passed in can be 0 or negative.
		rewindRead((int)(streamPosition - mark));
	}

	@Override
	public void clear() {
		readIndex = 0;
		writeIndex = 0;
		count = 0;
		streamPosition = 0;
		mark = 0;
	}


	@Override
	public void onRange(int i, int j) {
		i += readIndex;
		if (i >= data.length )
			i -= data.length;
		j += readIndex;
		if (j >= data.length )
			j -= data.length;

		byte b = data[i];
		data[i] = data[j];
		data[j] = b;
	}

	@Override
	public int compareRanges(int i, int j) {
		i += readIndex;
		if (i >= data.length )
			i -= data.length;
		j += readIndex;
		if (j >= data.length )
			j -= data.length;

		return Comparators.compareInts(data[i], data[j]);
	}

	@Override
	public long skip(long length) {
		if (length < 0)
			Assert.check(false, "Cannot skip negative length: "+length);
		
		int len = (int)Math.min(length, count);
		advanceRead(len);		
		return len;
	}

	public long unskip(long length) {		
		int len = (int)Math.min(length, count);
		uncommitWrite(len);		
		return len;
	}
	
	/**
	 * Seek to the given position
	 * @param position
	 */
	@Override
	public boolean seek(long position) {		
		// A seek past the end drops all buffered data and restarts the empty buffer at the new
		// position.
		if (streamPosition + count < position) {
			clear();
			streamPosition = position;
			return true;
		}
		else if (streamPosition <= position) {
			advanceRead((int)( position - streamPosition));
			return true;
		}
		
		// A backwards seek grows the window over bytes that are already in the array. Those bytes
		// are whatever was last stored there, and may be old data or zeros after a resize.
		int len = (int)(streamPosition - position);		
		if (count+len > data.length) {
			ensureCapacity(len);
		}		
		rewindRead(len);		
		// The result is true only while the mark still lies at or before the new position.
		if (mark <= streamPosition) {
			return true;
		}
		return false;
	}
	
	

	@Override
	public long setPosition(long position) {
		long oldPos = streamPosition;
		// This renumbers the stream without moving any bytes. The readable data and count are
		// kept.
		streamPosition = position;
		mark = streamPosition;
		return oldPos;
	}

	/**
	 * Writes a byte that represents the given boolean
	 * 
	 * @param val True writes a 1. False writes a 0.
	 */
	@Override
	public int writeBoolean(boolean val) {
		return writeByte(val ? 1 : 0);
	}
	
	/**
	 * Copies bytes from an index to a given buffer. This of course, keeps the internal state unchanged.
	 * 
	 * @param index
	 * @param bytes
	 * @param dstIndex
	 * @param length
	 */
	public int copyTo(int index, byte[] bytes, int dstIndex, int length){
		// index is relative to the first readable byte. It is not checked against count, so the
		// caller keeps it and length inside the readable range.
		index += readIndex;
		if (index < 0)
			index += data.length;
		
		if (index >= data.length) {
			index -= data.length;
		}
		int len = Math.min(data.length  - index , length);
		System.arraycopy(data, index, bytes, dstIndex, len);
		if (len != length) {
			System.arraycopy(data, 0, bytes, dstIndex+len, length-len);
		}
		return length;
	}

	public byte[] copyOut(int dstIndex, int length){
		byte[] bytes = new byte[length];
		copyTo(dstIndex, bytes, 0, length);
		return bytes;
	}
	

	/**
	 * Reads a chunk of bytes of the given length from the buffer
	 * 
	 * @param length Length of the chunk to read.
	 * @return Returns the chunk as a new byte array
	 * @throws EndOfBufferException 
	 */
	@Override
	public byte[] readBytes3(int length) throws EndOfBufferException {
		if (length < 0) {
			throw new EndOfBufferException("OctoBuffer cannot read negative bytes in readBytes("+length+").");
		}
		if (length > count) {
			throw new EndOfBufferException("OctoBuffer not large enough ("+count+") for readBytes("+length+").");
		}
		
		if (length == 0) return ArrayUtil.EMPTY_BYTES;
		
		byte[] bytes;
		bytes = new byte[length];
		int bytesLength = Math.min(data.length - readIndex, length);
		System.arraycopy(data, readIndex, bytes, 0, bytesLength);
		if (bytesLength != length)
			System.arraycopy(data, 0, bytes, bytesLength, length-bytesLength);
		
		advanceRead(length);
		
		return bytes;
	}

	/**
	 * Read the bytes up to a zero terminator and consume the terminator
	 * @return The bytes before the terminator
	 * @throws EndOfBufferException 
	 */
	public byte[] readZeroTerminated() throws EndOfBufferException {
		
		int length = indexOf((byte)0, 0);
		if (length < 0) {
			throw new EndOfBufferException("Did not find 0 terminator. Buffer size is "+count);			
		}
		
		byte[] bytes = readBytes3(length);
		int nullTerminator = readByte(); //eat null terminator
		if (nullTerminator!=0)
			Assert.check(false, "prirono.util.array.OctoBuffer.java(OctoBuffer.java:909)");
		
		return bytes;
	}
		

	/**
	 * Read all the remaining bytes from the buffer.
	 * 
	 * @return
	 */
	@Override
	public byte[] readRest() {
		if (count == 0) return ArrayUtil.EMPTY_BYTES;
		
		byte[] bytes = new byte[count];
		int bytesLength = Math.min(data.length - readIndex, count);
		System.arraycopy(data, readIndex, bytes, 0, bytesLength);
		if (bytesLength!=count)
			System.arraycopy(data, 0, bytes, bytesLength, count-bytesLength);	
	
		advanceRead(count);
		return bytes;
	}

	/**
	 * Read everything from this buffer. Hands over the internal array when it is exactly full.
	 * 
	 * @return All the unread bytes from this buffer
	 */
	@Override
	public byte[] drainAll() {
		
		// The internal array is handed over only when it is full and starts at 0. The buffer then
		// drops to the shared empty array, and the next write grows it from scratch.
		if (count == data.length && readIndex==0) {
			byte[] bytes = data;
			data = ArrayUtil.EMPTY_BYTES;
			streamPosition += count;
			count = 0;
			readIndex = 0;
			writeIndex = 0;
			return bytes;
		}
				
		return readRest();
	}

	/**
	 * Writes the given byte array, and rolls the buffer around if needed. Grows if it cannot fit.
	 * 
	 * @param bytes
	 * @param bytesOffset
	 *            Offset in <code>bytes</code>
	 * @param length
	 *            Number of bytes to write. 0 is OK.
	 * @return
	 */
	public int writeBytesRange(byte[] bytes, int bytesOffset, int length) {
		if (count + length > data.length) {
			ensureCapacity(length);
		}
		// dataEndLength is the part that fits before the array end; the rest wraps to index 0.
		int dataEndLength = Math.min(data.length - writeIndex, length);
		System.arraycopy(bytes, bytesOffset, data, writeIndex, dataEndLength);
		if (dataEndLength != length)
			System.arraycopy(bytes, bytesOffset + dataEndLength, data, 0, length - dataEndLength);
		
		commitWrite(length);
		
		return length;
	}

	/**
	 * Write bytes at the end of this buffer
	 * 
	 * @param bytes
	 *            Bytes to write
	 * @return Number of bytes written
	 */
	@Override
	public int writeBytes(byte[] bytes) {
		return writeBytesRange(bytes, 0, bytes.length);
	}

	
	@Override
	public int writeFrom(Weigher importedr) {
		
		if (importedr instanceof ByteStream)
			return writeFrom((ByteStream)importedr);
		
		return importedr.weigh(this);
	}
	
	/**
	 * Write bytes from the given ImportReader into this, attemting to avoid buffer copies.
	 * 
	 * The object is <b>not</b> cleared.
	 * 
	 * @param importedr Data Source
	 * @return
	 */
	public int writeFrom(ByteStream importedr) {
		int availableSpace = importedr.digestLength();
		if (availableSpace <= 0)
			return 0;
		if (count + availableSpace > data.length) {
			ensureCapacity(availableSpace);
		}
		
		// readInto writes into one contiguous run. When the free room wraps, the copy goes through
		// this object's byte-writing methods instead.
		if (data.length - writeIndex < availableSpace) {
			return importedr.writeInto(this);
		}
		else {
			int readBytes = importedr.readInto(data, writeIndex);
			commitWrite(readBytes);
			return readBytes;
		}
	}

	/**
	 * Puts the given byte array at the beginnning of the byte buffer.
	 * 
	 * @param bytes Bytes to put before this buffer.
	 * @return Number of bytes written
	 */
	public int prependBytes(byte[] bytes) {
		return prependBytes(bytes, 0, bytes.length);
	}
	
	/**
	 * Puts the given byte array at the beginning of the the buffer.
	 * @param bytes Bytes
	 * @param bytesOffset Offset
	 * @param bytesLength Nubmer of bytes to copy out of buffer
	 * @return Bytes prepended
	 */
	public int prependBytes(byte[] bytes, int bytesOffset, int bytesLength) {
		if (count+bytesLength > data.length) {
			ensureCapacity(bytesLength);
		}
		
		// Moving the read index back first makes the new bytes take the place just in front of the
		// old first byte, and moves the stream position back by bytesLength.
		rewindRead(bytesLength);
		
		int len = Math.min(data.length - readIndex, bytesLength);
		System.arraycopy(bytes, bytesOffset, data, readIndex, len);
		if (len!=bytesLength) {
			System.arraycopy(bytes, bytesOffset+len, data, 0, bytesLength-len);
		}
		return bytesLength;
	}

	/**
	 * Grab the next byte in the buffer
	 * 
	 * @return The byte from the buffer
	 * @throws EndOfBufferException if the buffer is empty
	 */
	@Override
	public byte readByte() throws EndOfBufferException {
		if (count == 0) throw new EndOfBufferException("OctoBuffer empty on read()");
		
		byte bite = data[readIndex];
		advanceRead(1);		
		return bite;
	}
	
	/**
	 * Read an unsigned byte
	 * @return
	 */
	public int readUnsignedByte() throws EndOfBufferException {
		int theByte = readByte();
		theByte &= 0xFF;
		return theByte;
	}

	/**
	 * Get byte at the given offset from the current position
	 * 
	 * @param pos
	 * @return
	 */
	public byte getByte(int pos) {
		pos += readIndex;
		if ( pos >= data.length)
			pos -= data.length;
		return data[pos];
	}
	
	/**
	 * Get byte as unsigned (&0xFF)
	 * 
	 * @param pos
	 * @return
	 */
	public int getUnsignedByte(int pos) {
		return getByte(pos) & 0xFF;
	}

	/**
	 * Copies the internal byte buffer into the external buffer.
	 * 
	 * @param bytes
	 *            Destination
	 * @return Number of bytes read. If the buffer is empty, returns -1.
	 */
	public int readBytesRange(byte[] bytes, int bytesOffset, int length) {
		if (count == 0)
			return -1;
		if (length == 0)
			return 0;
		int bytesLength = Math.min(length, count);
		int len = Math.min(data.length-readIndex, bytesLength);
		System.arraycopy(data, readIndex, bytes, bytesOffset, len);
		if (len!=bytesLength) {
			System.arraycopy(data, 0, bytes,  bytesOffset + len, bytesLength - len);
		}
		
		advanceRead(bytesLength);
		
		return bytesLength;
	}
	
	/**
	 * Copies the internal byte buffer into the <code>bytes</code> parameter.
	 * Calls readBytesRange(bytes, 0, bytes.length)
	 * 
	 * @param bytes
	 * @return Number of bytes read
	 */
	public int readBytes2(byte[] bytes) {
		return readBytesRange(bytes, 0, bytes.length);
	}
	
	/**
	 * Adds a byte to the front of the buffer
	 * 
	 * @param b
	 *            The byte to put at the top of the byte buffer
	 */
	public int prependByte(int b) {
		if (count+1 > data.length) {
			ensureCapacity(1);
		}
		rewindRead(1);
		data[readIndex] = (byte)b;
		return 1;
	}
	

	/**
	 * Adds a byte at the end of the buffer
	 * 
	 * @param val
	 *            The byte to add at the end of the buffer
	 * @return the number of bytes filled
	 */
	public int writeByte(int val) {
		if (count + 1 > data.length) {
			ensureCapacity(1);
		}
		data[writeIndex] = (byte)val;
		commitWrite(1);
		return 1;
	}

	/**
	 * Pops the next two bytes in the buffer to create a short
	 * 
	 * @return A signed 16-bit integer
	 * @throws EndOfBufferException 
	 */
	public short readShort2() throws EndOfBufferException {
		if (count < 2)
			throw new EndOfBufferException("OctoBuffer not large enough (" + count
					+ ") for readShort()");
		// A positive longBit means that many trailing bytes wrap to the start of the array. For a
		// short this is at most 1.
		int longBit = readIndex + 2 - data.length; 
		int result = getShortRaw(readIndex, longBit);
		advanceRead(2);
		return (short)result;
	}

	/**
	 * Get a short at the given index
	 * @param index
	 * @return
	 */
	public short getShort(int index) {
		index += readIndex ;
		if ( index >= data.length)
			index -= data.length;
		int longBit = index + 2 - data.length;
		return (short)getShortRaw(index, longBit);
	}
	

	
	/**
	 * Get an unsigned short at the given index
	 * @param index
	 * @return
	 */
	public int getUnsignedShort(int index) {
		return getShort(index) & 0xFFFF;
	}
	
	/**
	 * Reads a short at the given stream position. Throws if the position is not in the buffer.
	 * 
	 * @param position
	 * @return
	 */
	public short getShortAt(long position) {
		int index = physicalIndex(position, 2);
		int longBit = index + 2 - data.length;
		return (short)getShortRaw(index, longBit);
	}

	/**
	 * Pops the next two bytes of this buffer to create an unsigned short
	 * @return
	 * @throws EndOfBufferException 
	 */
	public int readUnsignedShort() throws EndOfBufferException {
		return readShort2() & 0xFFFF;
	}

	/**
	 * Puts the big-endian representation of two bytes onto the top of the buffer
	 * @param val
	 * @return the number of bytes filled
	 */
	public int prependShort(int val) {
		if (count + 2 > data.length) {
			ensureCapacity(2);
		}
		rewindRead(2);
		
		int longBit = readIndex + 2 - data.length;
		putShortRaw(readIndex, longBit, val);
		return 2;
	}

	/**
	 * Appends two bytes in big-endian to the end of this buffer
	 * @param val
	 * @return the number of bytes filled
	 */
	public int writeShort(int val) {
		if (count + 2 > data.length) {
			ensureCapacity(2);
		}
		int longBit = writeIndex + 2 - data.length;
		putShortRaw(writeIndex, longBit, val);
		commitWrite(2);
		return 2;
	}

	/**
	 * Puts two bytes in big-endian into the buffer at the given stream position
	 * @param position Stream position to write at
	 * @param val
	 */
	public int putShortAt(long position, int val) {
		int index = indexForWrite(position, 2);
		int longBit = index + 2 - data.length;
		putShortRaw(index, longBit, val);
		return 2;
	}

	
	/**
	 * Read a 24-bit integer (as a regular int) from the given index
	 * @param index
	 * @return
	 */
	public int getMedium(int index) {
		index += readIndex;
		if (index >= data.length )
			index -= data.length;
		int longBit = index + 3 - data.length;
		return getMediumRaw(index, longBit);
	}
	

	/**
	 * Read an unsigned 24-bit integer (as a regular int) from the given index
	 * @param index
	 * @return
	 */
	public int getUnsignedMedium(int index) {
		return getMedium(index) & 0xFFFFFF;
	}

	/**
	 * Grabs the next four bytes to make a single int
	 * 
	 * @return
	 * @throws EndOfBufferException 
	 */
	public int readInt2() throws EndOfBufferException {
		if (count < 4)
			throw new EndOfBufferException("OctoBuffer not large enough ("
					+ count + ") for readInt()");
		int longBit = readIndex + 4 - data.length;
		int result = getIntRaw(readIndex, longBit);
		advanceRead(4);
		return result;
	}

	/**
	 * Reads integer from index.
	 * 
	 * @param index
	 *            Number of bytes in current position to skip
	 * @return
	 */
	public int getInt(int index) {
		index += readIndex;
		if (index >= data.length )
			index -= data.length;
		
		int longBit = index + 4 - data.length;
		return getIntRaw(index, longBit);
	}

	/**
	 * Puts the big-endian representation of an int into the buffer. Appends data at the end of the buffer.
	 * @param val
	 * @return
	 */
	public int writeInt(int val) {
		if (count + 4 > data.length) {
			ensureCapacity(4);
		}
		int longBit = writeIndex + 4 - data.length;
		putIntRaw(writeIndex, longBit, val);
		commitWrite(4);
		return 4;
	}


	/**
	 * Puts the big-endian representation of an int onto the top of this buffer.
	 * 
	 * @param val
	 * @return 4 (the number of bytes filled)
	 */
	public int prependInt(int val) {
		if (count + 4 > data.length) {
			ensureCapacity(4);
		}
		rewindRead(4);

		int longBit = readIndex + 4 - data.length;
		putIntRaw(readIndex, longBit, val);
		return 4;
	}

	/**
	 * Puts the big-endian representation of an int into the buffer at the given stream position
	 * @param position
	 *            position to put data
	 * @param val
	 *            value to put
	 * @return 4 (the number of bytes filled)
	 */
	public int putIntAt(long position, int val) {
		int index = indexForWrite(position, 4);
		int longBit = index + 4 - data.length;
		putIntRaw(index, longBit, val);
		return 4;
	}
	

	/**
	 * Pops the next eight bytes in the buffer to create a long
	 * @return A 64-bit integer
	 * @throws EndOfBufferException 
	 */
	public long readLong2() throws EndOfBufferException {
		if (count < 8)
			throw new EndOfBufferException("OctoBuffer not large enough (" + count
					+ ") for readLong()");
		int longBit = readIndex + 8 - data.length;
		long result = getLongRaw(readIndex, longBit);
		advanceRead(8);
		return result; 
	}

	
	/**
	 * Puts the big-endian representation of eight bytes at the end of the buffer
	 * @param val
	 * @return the number of bytes filled
	 */
	public int writeLong(long val) {
		if (count + 8 > data.length) {
			ensureCapacity(8);
		}
		int longBit = writeIndex + 8 - data.length;
		putLongRaw(writeIndex, longBit, val);
		commitWrite(8);
		return 8;
	}    
	
    // each byte holds 7 bits of data + 1 bit to mark if we should read
    // until next byte.
	/**
	 * Writes a variable length long. The most significant 7-bit group comes first.
	 * 
	 * @param val
	 * @return Number of bytes written
	 */
	public int writeVarLong(long val) {
		
		// varLongSize gives the number of 7-bit groups. The loop then writes each high group with
		// 0x80 set, ending with the low group clear: 300 gives 0x82 0x2C.
		int size = varLongSize(val);		
		if (count + size > data.length) {
			ensureCapacity(size);
		}

		// writeByte is called per byte, but room has already been reserved above, so the array is
		// not reallocated in the middle of a value.
		for (int i = size - 1; i > 0; i--) {
			writeByte((int) (0x80 | (val >>> (7 * i))));
		}
		writeByte((int) (val & 0x7F));
		return size;
	}		


    public static int varLongSize(long val) {
    	// Zero still needs one byte, so it is handled here rather than left to the bit count.
    	if (val==0) return 1;
    	return MathUtil.ceilDiv(Bits.highestBitIndex(val)+1, 7);
    }
	
	/**
	 * Writes the zigzag encoding of the value as a variable length long.
	 * 
	 * @param val
	 * @return Number of bytes written
	 */
	public long writeZigZagLong(long val) {
        return writeVarLong(Bits.zigzagEncode(val));
	}

	@Override
	public String readString(int length, String charset) throws EndOfBufferException {
		if (length < 0) {
			throw new EndOfBufferException("readString in Octobuffer: " + length + " < 0");
		}
		if (length > count ) {
			throw new EndOfBufferException("readString in Octobuffer: " + length + " > " + count);
		}
		if (length == 0) return "";
		
		// The charset name "GUESS" is replaced by one guessed from the raw bytes at readIndex. The
		// guess reads only the contiguous part of the array.
		if (charset.equals("GUESS")) {
			charset = StringUtil.guessCharsetName(this.data, this.readIndex, length);
		}
		charset = PlatformInfo.identity(charset);
		String string = null;
		try {
			// Strings that do not wrap are decoded straight from the array. Wrapped ones are
			// copied out first through readBytes3, which also advances the read position.
			if (this.readIndex + length < this.data.length) {
				string = new String(this.data, this.readIndex, length, charset);
				this.advanceRead(length);
				return string;
			}
			string = new String(this.readBytes3(length), charset);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		
		return string;
	}

	public String readUtf8(int length) throws EndOfBufferException {
		if (length < 0) {
			throw new EndOfBufferException("readString in Octobuffer: " + length + " < 0");
		}
		if (length > count ) {
			throw new EndOfBufferException("readString in Octobuffer: " + length + " > " + count);
		}
		if (length == 0) return "";
		
		String string = null;
		if (readIndex + length <= data.length) {
			string = BaseCodec.bytesToStringRange(data, readIndex, length);
			advanceRead(length);
			return string;
		}
		
		string = BaseCodec.bytesToString(readBytes3(length));
		
		return string;
	}
	
	/**
	 * Read a string terminated by a zero byte. Will consume the terminator. Will throw EndOfBufferException if no zero byte is found  
	 * 
	 * @return
	 * @throws EndOfBufferException
	 */
	public String readZeroTerminatedString() throws EndOfBufferException {
		return BaseCodec.bytesToString(readZeroTerminated());
	}
	
	/**
	 * Reads a string that is prefixed with its length to signal the end of the value. Will always read with the UTF8 format. 
	 * 
	 * @return
	 * @throws EndOfBufferException
	 */
	public String readPrefixedString() throws EndOfBufferException {
		return  readUtf8(readInt2());
	}
	
	/**
	 * Writes a length-prefixed string to the end of the buffer.
	 * 
	 * @param appdg
	 * @return Total number of bytes the length signal and the string takes to write
	 */
	public int writePrefixedString(String appdg) {
		if (StringUtil.isAscii(appdg)) {
			// For ASCII strings the char count equals the byte count, so the prefix can be written
			// before the bytes are encoded.
			writeInt(appdg.length());
			return 4+putString(appdg);
		} else {
			byte[] appdb = BaseCodec.stringToBytes(appdg);
			writeInt(appdb.length);
			return 4 + writeBytes(appdb);
		}
	}
	
	
	/**
	 * Writes the low byte of each character of the string to the end of the buffer.
	 * 
	 * @param question
	 * @return Number of bytes written
	 */
	public int putString(String question) {
		int len = question.length();
		if (count + len > data.length)
			ensureCapacity(len);
		int longBit = Math.min(data.length - writeIndex, len);
		int pos = writeIndex;
		{
			int i = 0;

			while (i < longBit) {
				// Only the low byte of each char is kept. Callers pass ASCII when they need the
				// text to survive a round trip.
				data[pos++] = (byte) question.charAt(i++);
			}
		}
		if (longBit != len) {
			pos = 0;
			for (int i = longBit; i < len; ++i) {
				data[pos++] = (byte) question.charAt(i);
			}
		}
				
		commitWrite(len);
    	return len;
	}
	


	@Override
	public int writeString(String string) {
		if (StringUtil.isAscii(string)) {
			return putString(string);
		} else {
			byte[] appdb = BaseCodec.stringToBytes(string);
			return writeBytes(appdb);	
		}
		
	}
	public int writeZeroTerminatedString(String string) {
		int bytesWritten = 0;
		bytesWritten += writeString(string);
		writeByte(0);
		bytesWritten++;
		return bytesWritten;
	}

	public int writeLineBreak() {
		return writeByte(13)
			+ writeByte(10);
	}

	/** Read up to end-of-line and return UTF8-decoded string. No charset guessing. */
	public String readLine() {
		return readLine("UTF-8");
	}
	/** Read up to end-of-lines. Allow "\n", "\r\n" and "\r" */
	public String readLine(String charset) {
		int len = 0;
		int readPosition = readIndex;
		while (len < count) {
			if (readPosition == data.length)
				readPosition = 0;
			if (data[readPosition] == 10 || data[readPosition] == 13)
				break;
			++len;
			++readPosition;
		}
		
		String result;
		try {
			// This is a reference comparison. Only the "UTF-8" literal passed by readLine() takes
			// the readUtf8 path, and any other string equal to it goes through readString.
			if (charset == "UTF-8")
				result = readUtf8(len);
			else
				result = readString(len, charset);
		} catch (EndOfBufferException e) {
			throw new RuntimeException(e);
		}
		
		// A CR is consumed, then an LF, so "\r\n", "\r" and "\n" each count as one line end.
		if (count != 0 && data[readIndex] == 13)
			advanceRead(1);
		if (count != 0 && data[readIndex] == 10) 
			advanceRead(1);
		
		return result;
	}

	/**
	 * Appends bytes from an InputStream into the end of this buffer
	 * @param inStream
	 * @param maxlength Read at most this many bytes.
	 * @param lowspace If false, stop as soon as the stream has no bytes available; if true, block for more
	 * @return the number of bytes read
	 */
	@Override
	public int readFrom(InputStream inStream, int maxlength, boolean lowspace) throws IOException {

		int totalLength = 0;
		boolean first = true;
		while (maxlength > 0) {
			int bytesAvailable = inStream.available();
			
			int length;
			if (bytesAvailable == 0) {
				if (!lowspace) return totalLength ;
				
				// When nothing is available and lowspace is true, reading fills the free room. If
				// the buffer is full, one byte is read so that blocking can detect end of stream,
				// and then 4096 bytes are requested.
				length = data.length - count;
				if ( length == 0) {
					if (first) {					
						int theByte = inStream.read();
						if (theByte < 0) return totalLength;
						writeByte(theByte);								
						--maxlength;
						++totalLength;					
					}
					length = 4096;
				}
				first = false;
			} else {
				length = Math.max(bytesAvailable, data.length - count);
			}
			
			// A single read round is capped at 16 MiB.
			length = MathUtil.minOf(length, maxlength, 16777216);
			if (count + length > data.length)
				ensureCapacity(length);
		
			int len;
			
			do {
				// A read is never allowed to cross the array end, so one round may need more than
				// one read call to wrap.
				if (writeIndex + length < data.length) {
					len = inStream.read(data, writeIndex, length);
				}
				else {
					len = inStream.read(data, writeIndex, data.length - writeIndex);
				}
				if (len < 0) {
					return totalLength;
				}
				commitWrite(len);
				maxlength -= len;
				length -= len;
				totalLength += len;
				bytesAvailable -= len;
			} while (length > 0 && (lowspace || bytesAvailable > 0));
		}
		
		return totalLength;
	}
	
	/**
	 * Reads up to <m>length</m> bytes from the <m>importReader</m> and puts them before the current content
	 * 
	 * @param importReader Reader to get bytes from
	 * @param length Number of bytes to read
	 * @return Number of bytes read
	 */
	@Override
	public int readTo(DataReader importReader, int length) {
		if (length < 0)
			Assert.check(false,"Argument length must not be negative");
			
		if (length > importReader.digestLength())  //we cannot read more than there is to read 
			length = importReader.digestLength();
		
		if (count + length > data.length) 
			ensureCapacity(length);
		// Rewinding first places the incoming bytes in front of the current content, as
		// prependBytes does.
		rewindRead(length);

		int len = Math.min(data.length-readIndex, length);
		importReader.readBytesRange(data, readIndex, len);
		if (len != length) 
			importReader.readBytesRange(data, 0, length-len);
		
		return length;
	}


	/**
	 * Reads up to <m>length</m> bytes from the <m>importReader</m> and appends them to the end of this buffer
	 * 
	 * @param length
	 * @param importReader
	 * @return Number of bytes read
	 */	
	public int peekTo(DataReader importReader,int length) {
		if (length < 0)
			Assert.check(false,"Argument length must not be negative: "+length);
		
		if (length > importReader.digestLength()) { //we cannot read more than there is to read 
			length = importReader.digestLength();
		}
		if (count + length > data.length) 
			ensureCapacity(length);

		int len = Math.min(data.length-writeIndex, length);
		importReader.readBytesRange(data, writeIndex, len);
			
		if (len != length)
			importReader.readBytesRange(data, 0, length-len);

		commitWrite(length);
		
		return length;
	}

	/**
	 * Appends up to <m>length</m> bytes read from the buffer.
	 */
	public int peekTo(ReadableBuffer source, int length) {
		if (source instanceof DataReader)
			return peekTo((DataReader) source, length);
		int n = Math.min(length, source.available());
		try {
			return writeBytes(source.readBytes(n));
		} catch (EndOfBufferException e) {
			return 0;
		}
	}

	@Override
	public int readTo(final DataReader importReader) {
		return peekTo(importReader, importReader.digestLength());
	}

	/**
	 * Write a zero short as a placeholder and return its position
	 */
	public long takeEndPosition() {
		long endPosition = getEndPosition();
		writeShort(0);
		return endPosition;
	}

	/**
	 * Write length field to position of take field
	 * 
	 * @param takedPos position of take field
	 * @return length of length field
	 */
	public int writeLengthPrefix(long takedPos) {
		// The value stored is the number of bytes written after the 2-byte placeholder. It is cast
		// to short, so lengths above 65535 are cut to 16 bits.
		putShortAt(takedPos, (short) (int) (getEndPosition() - takedPos - 2));
		return 2;
	}

	/**
	 * Search for next forward occurence.
	 */
	public int indexOf(byte v, int start) {
		if (start >= count)
			return -1;
		
		if (start < 0)
			start = 0;
		int index = start + readIndex;
		if ( index >= data.length)
			index -= data.length;
		int c = start;
		// The first scan runs up to the array end or the data end, whichever comes first. The
		// second scan covers the wrapped bytes before writeIndex.
		int last = Math.min(data.length, readIndex + count);
		for (int i = index; i < last; ++i, ++c) {
			if (data[i] == v)
				return c;
		}
		if (last == data.length) //find it in the low range
		 	for (int i = 0; i < writeIndex ; ++i, ++c) {
				if (data[i] == v)
					return c;
		}
		return -1;
	}

	/**
	 * Search for next forward occurence.
	 */
	public int indexOf(byte[] v, int start) {
		if (start >= count)
			return -1;
		
		if (start < 0)
			start = 0;
		
		if (v.length == 0) return start;
		if (v.length > count - start) return -1;
		
		// Each candidate start c is tried with a direct comparison, wrapping the physical index as
		// needed.
		for (int c = start;c < (count - v.length+1); ++c) {
			int index = c + readIndex;
			matchloop: {
				for (int i=0; i < v.length; ++i) {
					if (index >= data.length)
						index -= data.length;
					if (v[i] == data[index++])
						continue;
					break matchloop;
				}
				return c;
			}
		}

		return -1;
	}

	/**
	 * Check if begins with prefix.
	 */
	public boolean startsWith(byte[] prefix) {
		if (prefix == null || count < prefix.length)
			return false;
			
		for (int i=0,c=readIndex; i < prefix.length; ++i,++c) {
			if (data[c] != prefix[i])
				return false;
			
			if (c+1>=data.length)
				c-=data.length;

		}
		
		return true;
	}

	/**
	 * Returns a new byte array from this byte buffer. To avoid the need to copy, consult {@link #toArray()}.
	 */
	public byte[] toByteArray() {
		byte[] newData = new byte[count];
		int bytesLength = Math.min(data.length - readIndex, count);
		System.arraycopy(data, readIndex, newData, 0, bytesLength);
		if (bytesLength != count)
			System.arraycopy(data, 0, newData, bytesLength, (count - bytesLength));
		return newData;
	}


	/**
	 * Read data into the incoming byte array, starting at offset. Returns the number of bytes copied. Does not touch state. 
	 */
	public int readInto(byte[] array, int offset) {
		int bytesLength = Math.min(data.length - readIndex, count);
		System.arraycopy(data, readIndex, array, offset, bytesLength);
		if (bytesLength != count)
			System.arraycopy(data, 0, array, offset + bytesLength, count - bytesLength);
		return count;
	}
	
	/**
	 * Writes the readable bytes into the writer without consuming them
	 */
	@Override
	public int weigh(ByteWriter writer) {
		int len = Math.min(data.length - readIndex, count);
		writer.writeBytesRange(data, readIndex, len);
		if (len != count)
			writer.writeBytesRange(data, 0, count - len);
		return count;
	}

	/**
	 * Writes the readable bytes into the sink without consuming them
	 */
	@Override
	public int writeTo(ByteSink writer) {
		int len = Math.min(data.length - readIndex, count);
		writer.writeBytesRange(data, readIndex, len);
		if (len != count)
			writer.writeBytesRange(data, 0, count - len);
		return count;
	}

	/**
	 * Returns another buffer with the same content and room for <m>reserve</m> more bytes. Does not write anything.
	 */
	public OctoBuffer copyWithExtraCapacity(int reserve) {
		OctoBuffer out;

		int neededCapacity = count + reserve;
		int newSize = neededCapacity;

		// Keep the current layout if the array is large enough and not much larger than needed
		if (data.length >= neededCapacity && (data.length - neededCapacity) < (data.length >> 3)) {
			byte[] newData = data.clone();
			out = new OctoBuffer(newData, readIndex, count);
		}
		else {
			int newReadIndex = 0;

			byte[] newData = new byte[newSize];
			readInto(newData, 0);
			out = new OctoBuffer(newData, newReadIndex, count);
		}

		return out;
	}

	public String toStringLimited(int maxlen) {
		if (isEmpty3())
			return "{}";
		int len = Math.min(count, maxlen);
		int bytesLength = Math.min(data.length - readIndex, len);
		String string = StringUtil.bytesToHex(data, readIndex, bytesLength);
		if (bytesLength != len)
			string += StringUtil.bytesToHex(data, 0, len - bytesLength);
		return string;
	}

	@Override
	public String toString() {
		return toStringLimited(8192);
	}

	/**
	 * Get string based on UTF-8 encoding
	 * 
	 * @return
	 */
	public String asString() {
		if (isEmpty3())
			return "";
		
		int bytesLength = Math.min(data.length - readIndex, count);
		String string;
		// If the first byte at the wrap point is a UTF-8 continuation byte, a character is split
		// across the end. Decoding a contiguous copy keeps it whole.
		if (bytesLength != count && (data[0] & 0xC0) == 0x80) { //a character is split at the wrap point: decode a contiguous copy
			string = BaseCodec.bytesToStringRange(toByteArray(), 0, count);
		} else {
			string = BaseCodec.bytesToStringRange(data, readIndex, bytesLength);
			if (bytesLength != count)
				string += BaseCodec.bytesToStringRange(data, 0, count - bytesLength);
		}
		
		return string;
	}
	
	/**
	 * Convenience method of creating and using a WrappedInputStream for this ByteBuffer
	 * 
	 * @return
	 */
	public WrappedInputStream cursor() {
		return new WrappedInputStream(this);
	}

	@Override
	public boolean equals(Object object) {
		return equalsImpl(object, true);
	}
	
	private boolean equalsImpl(Object object, boolean twhole) {
		if (object == null) return false;
		if (this == object) return true;
		if (!(object instanceof BinaryData)) return false;		
		
		BinaryData ob22 = (BinaryData) object;

		if (this.count != ob22.digestLength()) return false;
		// equals() also needs the stream positions to match. Two buffers with the same bytes at
		// different positions are not equal.
		if (twhole && streamPosition != ob22.position()) return false;
		
		int i = readIndex, i2 = ob22.capacity();
		byte[] data2 = ob22.toArray();
		// Both buffers are walked on their own ring indices, so their layouts in memory may
		// differ.
		for (int e = 0; e < count; ++e) {
			if (data[i] != data2[i2]) return false;
			if (++i2 >= data2.length)
				i2 -= data2.length;
			if (++i >= data.length)
				i -= data.length;
		}
		
		return true;
	}

	@Override
	public int hashCode() {
		// The data is hashed in order across the wrap. Wrapped data gives the same hash as the
		// same bytes stored contiguously.
		if ( (readIndex+count) <= data.length) {
			return ByteUtils.hashSeeded(data, readIndex, count, 4242); 
		}
		int longBit = data.length - readIndex; 
		int hash = ByteUtils.hashSeeded(data, readIndex, longBit, 4242);
		hash = ByteUtils.hashSeeded(data, 0, count - longBit, hash);
		return hash;
	}

	private int hashRange(int readIndex, int length) {
		int longBit = Math.min(data.length - readIndex, length);
		int hash = ByteUtils.hashSeeded(data, readIndex, longBit, 4242);
		if (longBit == length) return hash;
		return ByteUtils.hashSeeded(data, 0, length - longBit, hash);
	}

	public int hashAt(long position, int length) {
		return hashRange(physicalIndex(position, length), length);
	}


	// These methods do not check the underlying array since it may have rolled over.
	// longBit is the number of bytes that spill over onto the array beginning.
	private final void putShortRaw(int readIndx, int longBit, int val) {
		// There is no spillover
		if (longBit <= 0) {
			data[readIndx] = (byte) (val >>> 8);
			data[readIndx + 1] = (byte) (val);

			// Spills onto array beginning
		} else {
			data[readIndx] = (byte) ((val) >>> 8);
			// With spillover for a short, only the low byte wraps, to index 0.
			data[0] = (byte) (val);
		}
	}

	private final void putIntRaw(int index, int longBit, int val) {
		// There is no spillover
		if (longBit <= 0) {
			data[index] = (byte) (val >>> 24);
			data[index + 1] = (byte) (val >>> 16);
			data[index + 2] = (byte) (val >>> 8);
			data[index + 3] = (byte) (val);

			// Spills onto array beginning				
		} else if (longBit == 1) {
			data[index] = (byte) (val >>> 24);
			data[index + 1] = (byte) (val >>> 16);
			data[index + 2] = (byte) (val >>> 8);
			data[0] = (byte) (val);

		} else if (longBit == 2) {						
			data[index] = (byte) (val >>> 24);
			data[index + 1] = (byte) (val >>> 16);
			data[0] = (byte) (val >>> 8);
			data[1] = (byte) (val);

		} else {
			data[index] = (byte) (val >>> 24);
			data[0] = (byte) (val >>> 16);
			data[1] = (byte) (val >>> 8);
			data[2] = (byte) (val);

		}
	}   							

	private final void putLongRaw(int readIndx, int longBit, long val) {
		// There is no spillover
		if (longBit <= 0) {
			data[readIndx] = (byte) (val >>> 56);
			data[readIndx + 1] = (byte) (val >>> 48);
			data[readIndx + 2] = (byte) (val >>> 40);
			data[readIndx + 3] = (byte) (val >>> 32);
			data[readIndx + 4] = (byte) (val >>> 24);
			data[readIndx + 5] = (byte) (val >>> 16);
			data[readIndx + 6] = (byte) (val >>> 8);
			data[readIndx + 7] = (byte) (val);
			
			// Spills onto array beginning				
		} else if (longBit <= 3) {
			// When the spill is 3 bytes or fewer it all falls inside the low int, so the high int
			// is written without wrapping.
			putIntRaw(readIndx, 0, (int) (val >>> 32));
			putIntRaw(readIndx + 4, longBit, (int) (val));
		} else {
			putIntRaw(readIndx, longBit - 4, (int) (val >>> 32));
			// When more than 3 bytes spill, the low int begins at array index longBit-4, after the
			// wrapped part of the high int.
			putIntRaw(longBit - 4, 0, (int) (val));
		}

	}

	// These methods do not check the underlying array since it may have rolled over.
	// longBit is the number of bytes that spill over onto the array beginning.
	private final int getShortRaw(int readIndx, int longBit) {
		// There is no spillover
		if (longBit <= 0) {
			// The high byte keeps its sign through the shift, so the short comes out signed.
			// Callers mask with 0xFFFF to get the unsigned value.
			return (data[readIndx] << 8) | (data[readIndx + 1] & 0xFF);
			//Spills onto array beginning
		}
		return (data[readIndx] << 8) | (data[0] & 0xFF); 
	}
	
	private final int getMediumRaw(int index, int longBit) {
		// There is no spillover
		if (longBit <= 0) {
			return (data[index] << 16) | ((data[index + 1] & 0xFF) << 8) | (data[index + 2] & 0xFF);

			// Spills onto array beginning				
		} else if (longBit == 1) {
			return (data[index] << 16) | ((data[index + 1] & 0xFF) << 8) | (data[0] & 0xFF);
		} else {
			return (data[index] << 16) | ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
		}
	}

	private final int getIntRaw(int index, int longBit) {
		// There is no spillover
		if (longBit <= 0) {
			return (data[index] << 24) | ((data[index + 1] & 0xFF) << 16) | ((data[index + 2] & 0xFF) << 8) | (data[index + 3] & 0xFF);

			// Spills onto array beginning				
		} else if (longBit == 1) {
			return (data[index] << 24) | ((data[index + 1] & 0xFF) << 16) | ((data[index + 2] & 0xFF) << 8) | (data[0] & 0xFF);

		} else if (longBit == 2) {
			return (data[index] << 24) | ((data[index + 1] & 0xFF) << 16) | ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);

		} else {
			return (data[index] << 24) | ((data[0] & 0xFF) << 16) | ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);

		}
	}              	
	
	private final long getLongRaw(int index, int longBit) {
		// The high int has no spillover
		if (longBit <= 3) {
			return (((long) getIntRaw(index, 0)) << 32) 
					| (getIntRaw(index + 4, longBit) & 0xFFFFFFFFL);

			// The high int spills onto array beginning				
		} else {
			// This mirrors putLongRaw: when the high int wraps, the low int is read starting at
			// index longBit-4.
			return (((long) getIntRaw(index, longBit - 4)) << 32) 
					| (getIntRaw(longBit - 4, 0) & 0xFFFFFFFFL);

		}
	}


	@Override
	public DataReader view() {
		return readableView();
	}

	@Override
	public DataReader view(int length) {
		return head(length);
	}

	// Read and view methods of DataReader, BinaryData, ByteStream and ReadableBuffer, built on
	// the methods above.

	public long seekRelative(long relPos) {
		seek(streamPosition + relPos);
		return streamPosition;
	}

	public byte[] readBytes(int len) throws EndOfBufferException {
		return readBytes3(len);
	}

	/** Reads up to len bytes; returns -1 if the buffer is empty. */
	public int read(byte[] b, int offs, int len) {
		return readBytesRange(b, offs, len);
	}

	public int readFully(byte[] b) {
		return readBytesRange(b, 0, b.length);
	}

	public short readShort() throws EndOfBufferException {
		return readShort2();
	}

	public int readInt() throws EndOfBufferException {
		return readInt2();
	}

	public long readLong() throws EndOfBufferException {
		return readLong2();
	}

	/** Reads length bytes as a UTF-8 string. */
	public String readString(int length) throws EndOfBufferException {
		return readUtf8(length);
	}

	/** Reads a UTF-8 string prefixed with its int length. */
	public String readUtf() throws EndOfBufferException {
		return readPrefixedString();
	}

	public WrappedInputStream asInputStream() {
		return cursor();
	}

	public int remaining2() {
		return count;
	}

	public int available() {
		return count;
	}

	/** The byte at the offset from the current position; nothing is consumed. */
	public byte byteAt(int index) {
		return getByte(index);
	}

	/** A second reader over the readable bytes, sharing the array; nothing is consumed. */
	public DataReader duplicate() {
		return readableView();
	}

	/** The bytes are held in a Java array, never in native memory. */
	public boolean isDirect() {
		return false;
	}

	/** The index in the internal array of the first readable byte. */
	public int firstPosition() {
		return readIndex;
	}

	/** A copy of len bytes from the offset pos after the current position. */
	public byte[] getBytes(int pos, int len) {
		return copyOut(pos, len);
	}

	public int copyBytes(int pos, byte[] dest, int offset, int count) {
		return copyTo(pos, dest, offset, count);
	}

	public int getSignedShort(int pos) {
		return getShort(pos);
	}

	/** Copies all readable bytes into dest from pos, without consuming them. */
	public int copyTo(byte[] dest, int pos) {
		return readInto(dest, pos);
	}

	public int peekTo(byte[] dest, int pos) {
		return readInto(dest, pos);
	}

	/** The internal array (not a copy). */
	public byte[] array() {
		return data;
	}

	/** Reads up to len bytes into a new buffer. */
	public OctoBuffer take(int len) {
		byte[] bytes = new byte[Math.max(0, Math.min(len, count))];
		readBytesRange(bytes, 0, bytes.length);
		return new OctoBuffer(bytes);
	}

	/** Appends the readable bytes to the target, without consuming them. */
	public int writeInto(OctoBuffer target) {
		return weigh(target);
	}

	public int length() {
		return count;
	}

	public int offset() {
		return readIndex;
	}

	public byte[] backingArray() {
		return data;
	}

	public boolean isSplit() {
		return isEmpty2();
	}

	public int splitLength() {
		return isEmpty2() ? count - (data.length - readIndex) : 0;
	}

	public byte[] bytes(int pos, int len) {
		return copyOut(pos, len);
	}

	public byte peek(int pos) {
		return getByte(pos);
	}

	public int unsignedByteAt(int pos) {
		return getUnsignedByte(pos);
	}

	public int shortAt(int pos) {
		return getUnsignedShort(pos);
	}

	public int mediumAt(int pos) {
		return getUnsignedMedium(pos);
	}

	public int intAt(int pos) {
		return getInt(pos);
	}

	public String toText() {
		return asString();
	}

	public boolean isDrained() {
		return count == 0;
	}

	/** The same as {@link #isDrained()}. */
	public boolean isAtEnd() {
		return count == 0;
	}

	public void skipByte() {
		skip(1);
	}

	public String readText() {
		String text = asString();
		advanceRead(count);
		return text;
	}

	public DataReader readAhead(int len) {
		return head(len);
	}

	public int fill(byte[] buffer) {
		return Math.max(0, readBytesRange(buffer, 0, buffer.length));
	}

	public OctoBuffer readChunk(int len) {
		return take(len);
	}

	public DataReader copy() {
		return duplicate();
	}

	public OctoBuffer copy(int reserve) {
		return copyWithExtraCapacity(reserve);
	}

	public void truncate(long len) {
		uncommitWrite((int) Math.min(len, count));
	}

	/** Empties the buffer so it can be written again from position 0. */
	public void rewind() {
		clear();
	}

	/** Appends two bytes, big-endian. */
	public int putShort(int val) {
		return writeShort(val);
	}

	/** Appends the value in the variable-length form of {@link #writeVarLong(long)}. */
	public int writeVarInt(int val) {
		return writeVarLong(val);
	}

	/** A view of at most maxLength readable bytes; the same as head. */
	public DataReader limit(int maxLength) {
		return head(maxLength);
	}

	/** An OctoBuffer is a chain of one buffer: itself, at index 0. */
	public OctoBuffer bufferAt(int index) {
		if (index != 0) throw new IndexOutOfBoundsException("OctoBuffer has only buffer 0, not " + index);
		return this;
	}

	/** A view from offset to the end of the readable bytes. */
	public DataBlock slice(int offset) {
		return slice(offset, count - offset);
	}

	/** Takes the first len bytes off as a new buffer; null if fewer than len are readable. */
	public OctoBuffer readHeader(int len) {
		if (count < len) return null;
		return take(len);
	}

	/** The number of bytes the buffer holds before it has to grow. */
	public int limit() {
		return data.length;
	}

	/** Appends up to maxLength bytes read from the reader; the same as peekTo. */
	public int readFrom(DataReader reader, int maxLength) {
		return peekTo(reader, maxLength);
	}

	/** Makes room for length more bytes; the same as ensureWritable. */
	public void reserve(int length) {
		ensureWritable(length);
	}

	/** The index in the internal array of the first readable byte; room in front of it can take a header. */
	public long getStart() {
		return readIndex;
	}

	/**
	 * Moves the readable bytes so that they begin at the index start of the internal array,
	 * leaving start bytes of room in front of them; the stream position is kept.
	 */
	public void setStart(long start) {
		if (start < 0 || start > Integer.MAX_VALUE - count)
			Assert.check(false, "Bad start for OctoBuffer: " + start);
		int s = (int) start;
		byte[] bytes = copyOut(0, count);
		if (data.length < s + count)
			data = new byte[s + count];
		System.arraycopy(bytes, 0, data, s, count);
		readIndex = s;
		writeIndex = s + count;
		if (writeIndex >= data.length)
			writeIndex -= data.length;
	}

	/** The stream position of the first readable byte; the same as position. */
	public long getPosition() {
		return streamPosition;
	}

	/** Appends the bytes; the same as writeBytes. */
	public int write(byte[] bytes) {
		return writeBytes(bytes);
	}

}
