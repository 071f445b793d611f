package prirono;

import prirono.util.ArrayUtil;
import prirono.util.CharArrayBuilder;
import prirono.util.ContextException;
import prirono.util.DataReader;
import prirono.util.MathUtil;
import prirono.util.OctoBuffer;
import prirono.util.StringUtil;

/**
 * Datagram header for a reliable transport: flags, counters, sequence and acknowledgement numbers,
 * an optional request number and MTU, then the payload. write and read mirror each other and are
 * keyed by protocol version. From version 3 a two-byte checksum leads, and retransmits or requests
 * may mask everything after the first four bytes with a random byte. From version 4, SYN packets
 * also carry the MTU.
 */
public final class Packet extends BaseItem {
	boolean hasData;
	boolean retransmit;
	boolean syn, fin, rst;
	boolean hasRequest;
	long sequence;
	byte pong;
	byte rttSample = -1;
	byte extraCounter;
	long request;
	byte ping;
	public long ack;
	long maxAcp, max;
	short mtu;

	int payloadOffset, payloadLength;
	byte[] payload;

	public static void write(short version, Packet p, OctoBuffer b) {
		long start = b.getEndPosition();
		// Only version 3 and later can mask; a random value of 0 leaves the packet unmasked, with
		// flag 64 clear.
		byte xor = 0; // no need to mask the cheksum part of the header.
		if (version >= 3) {
			// Placeholder for the checksum, filled in at the end once all the bytes are written.
			b.writeShort((short) 0);
			if (p.retransmit || p.hasRequest) {
				xor = (byte) MathUtil.randomInt(256);
			}
		}
		byte flags = 0;
		if (p.hasData)
			flags |= 1;
		if (p.retransmit)
			flags |= 2;
		if (p.syn)
			flags |= 4;
		if (p.fin)
			flags |= 8;
		if (p.rst)
			flags |= 16;
		if (p.hasRequest)
			flags |= 32;
		if (xor != 0)
			flags |= 64; // indicate mask for second half of headers and
							// payload.
		b.writeByte(flags);
		if (xor != 0) {
			b.writeByte(xor);
		}

		b.writeByte(p.pong);
		b.writeByte(p.rttSample);
		b.writeByte(p.extraCounter);
		b.writeByte(p.ping);
		b.writeLong(p.sequence);
		b.writeLong(p.ack);
		b.writeLong(p.maxAcp);
		b.writeLong(p.max);
		if (p.hasRequest)
			b.writeLong(p.request);
		if (version >= 4 && p.syn) {
			b.writeShort(p.mtu);
		}
		if (p.payload != null) {
			b.writeBytesRange(p.payload, p.payloadOffset, p.payloadLength);
		}
		// The largest header is 2 checksum + 1 flags + 1 mask + 4 counter bytes + 32 for four
		// longs + 8 request + 2 MTU = 50 bytes, so anything longer than 50 plus the payload fails
		// the check.
		int len = (int) (b.getEndPosition() - start);
		if (len > 50 + p.payloadLength) {
			Assert.check(false, "len: " + len + " plen:" + p.payloadLength);
		}
		if (xor != 0) {
			// The first four bytes (checksum, flags and mask) stay unmasked.
			b.xorAt(start + 4, len - 4, xor);
		}
		if (version >= 3) {
			// The checksum covers everything after itself, including the masked bytes, so it is
			// computed only after masking.
			b.putShortAt(start, b.hashAt(start + 2, len - 2));
		}
	}

	@Override
	public String describe(boolean printAll) {
		CharArrayBuilder b = new CharArrayBuilder();
		// Printed as source->destination only when both endpoints are known.
		if (head != null && tail != null) {
			b.appendText(head + "->" + tail);
			b.appendText(" ");
		}

		b.appendText("snd(");
		if (syn)
			b.appendText("SYN,");
		if (fin)
			b.appendText("FIN,");
		if (rst)
			b.appendText("RST,");

		if (hasData) {
			if (retransmit)
				b.appendText("RETRANS,");
			else
				b.appendText("DATA,");
		}
		b.appendText(Long.toHexString(sequence));
		b.appendText(",pong:" + MathUtil.toUnsigned(pong));
		// An rttSample of -1 means no sample; otherwise it counts units of 50 ms, so 4 prints
		// 200ms.
		if (rttSample != -1)
			b.appendText(",rttSamp:" + (MathUtil.toUnsigned(rttSample) * 50)
					+ "ms");
		b.appendText(") rcv(");
		b.appendText("extraCtr:" + MathUtil.toUnsigned(extraCounter));
		if (hasRequest)
			b.appendText(",request:").appendText(Long.toHexString(request));
		b.appendText(",ping:" + MathUtil.toUnsigned(ping));
		b.appendText(",ack:").appendText(Long.toHexString(ack));
		b.appendText(",max:").appendText(Long.toHexString(max));
		b.appendText(",max_acp:").appendText(Long.toHexString(maxAcp));
		if (mtu != 0)
			b.appendText(",mtu:" + mtu);
		
		b.appendText(") ");
		if (printAll) {
			b.appendText("content:"
					+ StringUtil.bytesToHex(payload, payloadOffset,
							payloadLength));
		} else {
			b.appendIntDigits(payloadLength).appendText(" bytes");
		}
		return b.toString();
	}

	public static Packet read(short version, DataReader b, HostPort2 peer,
			HostPort2 localhost) throws ContextException {
		Packet p = new Packet();
		p.head = peer;
		p.tail = localhost;

		if (version >= 3) {
			short checksum = b.readShort2();
			short expected = (short) b.hashCode();
			if (checksum != expected) {
				throw new ContextException(
						"Packet had checksum "
								+ checksum
								+ " but claims it has checksum "
								+ expected);
			}
		} else if (version < 0) {
			// A negative version means no checksum check: subtracting Short.MIN_VALUE recovers the
			// real version, so -32765 becomes 3, and a packet of version 3 or later then has its
			// checksum bytes skipped unchecked.
			version -= Short.MIN_VALUE;
			if (version >= 3)
				b.skip(2); // skip dummy checksum
		}
		byte flags = b.readByte();
		boolean sharedHeader = false;
		if ((flags & 1) != 0)
			p.hasData = true;
		if ((flags & 2) != 0)
			p.retransmit = true;
		if ((flags & 4) != 0)
			p.syn = true;
		if ((flags & 8) != 0)
			p.fin = true;
		if ((flags & 16) != 0)
			p.rst = true;
		if ((flags & 32) != 0)
			p.hasRequest = true;
		if ((flags & 64) != 0)
			sharedHeader = true;

		// A masked packet carries its mask byte next; the rest is unmasked in a copy, and parsing
		// continues from that copy.
		if (sharedHeader) {
			byte xorByte = b.readByte();
			byte[] rest = b.readRest();
			ArrayUtil.xorBytes(rest, xorByte);
			b = new OctoBuffer(rest);
		}
		p.pong = b.readByte();
		p.rttSample = b.readByte();
		p.extraCounter = b.readByte();
		p.ping = b.readByte();
		p.sequence = b.readLong2();
		p.ack = b.readLong2();
		p.maxAcp = b.readLong2();
		p.max = b.readLong2();
		if (p.hasRequest) {
			p.request = b.readLong2();
		}

		if (version >= 4 && p.syn)
			p.mtu = b.readShort2();

		// Whatever follows the header is the payload, held from offset 0 of a fresh array.
		p.payloadLength = b.remaining();
		p.payloadOffset = 0;
		p.payload = b.readRest();
		return p;
	}

	public static Packet createReset(Packet src) {
		if (src.rst)
			return null; // don't reply to resets
		// The reply carries only the RST flag; its addresses and numbers keep their defaults.
		Packet p = new Packet();
		p.rst = true;
		return p;
	}

	@Override
	public boolean isValid() {
		return syn;
	}
}
