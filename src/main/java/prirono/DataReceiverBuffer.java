package prirono;

import prirono.collections.util.Comparators;
import prirono.collections.util.RedBlackMap;

/** DataReceiverBuffer provides a buffer to receive packets
 *  until they can be assigned to registered readers. */
public final class DataReceiverBuffer {

    /** Next sequence number to read */
    private long readPosition;

    /** First sequence number not received in contiguous order */
    private long nextExpected;

    /** Sequence number at which the buffer was closed, or -1 while open */
    private long finalSequence = -1;

    /** Connection configuration */
    private ConnectionSettings source;

    /** Has the fin marker been received */
    private boolean sawFinal = false;

    /** Received packets waiting to be read. */
    private final RedBlackMap buffer = new RedBlackMap(Comparators.LONG_ORDER);

    private Settings config;

    /** Number of payload bytes in buffer currently. */
    private int bytes;

    private String name;

    DataReceiverBuffer(final String name, final long sequence, final Settings config, final ConnectionSettings source) {
	this.readPosition = sequence;
	this.nextExpected = sequence;
	this.name = name;
	this.config = config;
	this.source = source;
    }

    /** Add received packet to buffering structures.
     *
     * @param payload Data from received packet.
     *
     * @return Packet processing status, which will be one of
     *   40120, indicating that the connection should be shut down,
     *   -1, which indicates that the packet was already received,
     *   10000, in case the packet was consumed without error.
     */
    int accept(final Packet payload) {
	// Packets without data are accepted without touching the buffer.
	if(!payload.hasData) {
	    return 10000;
	}
	// After close, only the empty fin packet at the final sequence is accepted; any later or other
	// data at or past it ends the connection with 40120.
	if(this.finalSequence != -1) {
	    if (payload.sequence == this.finalSequence && (payload.payload == null || payload.payload.length == 0) && payload.fin) {
		if(this.nextExpected == this.finalSequence) {
		    this.nextExpected++;
		}
	    }
	    else if (payload.sequence >= this.finalSequence) {
		if (this.config.debug) {
		    Log.log(this.name + ": Shutdown after linger because we received future data", 15, "rpack");
		}
		return 40120;
	    }
	    return 10000;
	}
	this.sawFinal |= payload.fin;
	boolean added = false;
	// Packets below nextExpected were already delivered and count as duplicates.
	if(payload.sequence >= this.nextExpected) {
	    final DataPacket data = new DataPacket(payload.syn, payload.payload, payload.payloadOffset, payload.payloadLength, payload.fin);
	    data.validate();
	    // put returns the previous value, so a non-null result means this sequence was already
	    // buffered.
	    if (this.buffer.put(new Long(payload.sequence), data) == null) {
		this.bytes += payload.payloadLength;
		if (this.config.bridge != null) {
		    this.config.bridge.dgramsOk.add(1L);
		    this.config.bridge.getQueueSize().set(this.buffer.size());
		}
		added = true;
	    }
	}
	if (!(added)) {
	    if (this.config.logRecv) {
		Log.log(this.name + ": Received duplicate packet with sequence number " + payload.sequence, 15, "rpack");
	    }
	    if (this.config.bridge != null) {
		this.config.bridge.dgramsDuplicated.add(1L);
	    }
	}
	boolean advance = false;
	// Advances over every contiguous buffered sequence, e.g. next 5 with 5, 6, 8 buffered moves it
	// to 7.
	while((this.buffer.get(new Long(this.nextExpected))) != null) {
	    ++this.nextExpected;
	    advance = true;
	}
	if ((this.config.bridge != null)) {
	    final long delta = this.nextExpected - this.readPosition;
	    // Buffered entries beyond the contiguous run count as the gap.
	    this.config.bridge.dgramsBuffered.set(this.buffer.size() - delta);
	}
	if(advance) {
	    if (this.config.logRecv) {
		Log.log(this.name + ": User can now read up to but not including packet " + this.nextExpected, 15, "rpack");
	    }
	}
	if (added) {
	    return 10000;
	}
	else {
	    return -1;
	}
    }

    /** Pending packets that can be read */
    boolean hasReadable() {
	return this.readPosition < this.nextExpected && this.finalSequence == -1;
    }

    /** Reads single packet */
    DataPacket read() {
	if(this.readPosition == this.nextExpected || this.finalSequence != -1) {
	    return null;
	}
	final Long seq = (Long) this.buffer.getFirstKey();
	// The lowest buffered key must equal readPosition, because every key below nextExpected is
	// contiguous.
	if (seq.longValue() != this.readPosition) {
	    Assert.check(false, "prirono.socket2.rpacket.impl.DataReceiverBuffer.java(DataReceiverBuffer.java:158)");
	}
	this.readPosition++;
	final DataPacket data = (DataPacket) this.buffer.remove(seq);
	this.bytes -= data.length;
	if (this.config.bridge != null) {
	    this.config.bridge.getQueueSize().set(this.buffer.size());
	}
	return data;
    }

    /** Returns the next expected sequence number */
    long getNextExpected() {//recv seq
	return nextExpected;
    }

    /** Are all are packets received and delivered */
    boolean isComplete() {
	if(!sawFinal) {
	    return false;
	}
	if(buffer.isEmpty() == true) { //Empty, clean
	    return true;
	}
	else if(nextExpected == ((Long) buffer.lastKey()).longValue()+1) {
	    return true;
	}
	return false;
    }

    /** Returns limit for outstanding data */
    long getLimit() {
	return readPosition + source.maxOutstandingReceiver;
    }

    /**  Is the given sequence number buffered? */
    boolean contains(Long whatever) {
	return buffer.containsKey(whatever);
    }

    /** Returns payload size in buffer*/
    int getBytes() {
	return(bytes);
    }

    /** Close out stream.
     *  Reports whether buffer was clear.*/
    boolean close() {
	// Closing fails while unread packets remain; on success the final sequence is fixed at the
	// read position and reads stop.
	if(buffer.isEmpty() == false) {//If not empty, signal failure
	    if (this.config.debug) {
		Log.log(this.name + ": Shutdown on linger because user did not read all data", 15, "rpack");
	    }
	    return false;
	}
	finalSequence = readPosition;
	buffer.clear();
	if (config.bridge != null) {
	    config.bridge.getQueueSize().set(0L);
	}
	return true;
    }


} // DataReceiverBuffer
