/*
 * Frames packets with a length header whose top bits choose its size. Top bit 0 gives one byte for
 * lengths up to 0x7f, top bits 10 give two bytes for up to 0x3fff, and top bits 11 give four bytes
 * for up to 0x3fffffff. wrap prepends the header to a filled buffer, canWrap writes it ahead of a
 * payload still to come, and transform reads one framed packet off the input. A two-byte header of
 * zero, as canHandle writes it, introduces a text message that transform raises as a
 * ShapeException instead of returning data.
 */
package prirono;

import prirono.util.BinaryData;
import prirono.util.ContextException;
import prirono.util.DataBlock;
import prirono.util.OctoBuffer;

/**
 * Packet delimiter that puts a compact 1, 2 or 4 byte length
 * field in front of each packet.
 */
public final class CompactLengthCodec extends PacketDelimiter {
    public CompactLengthCodec() {
        super(0x3fffffff, 4);
    }

    public OctoBuffer wrap(OctoBuffer pb) throws OverlongPackageException {
        final int len = pb.digestLength();
        if (len<=0x7f) {
            pb.prependByte(len);
        } else
        if (len<=0x3fff) {
            // For example, a 200-byte packet gets the two-byte header 0x80C8.
            pb.prependShort(len | 0x8000);
        } else
        if (len<=0x3fffffff) {
            pb.prependInt(len | 0xc0000000);
        } else {
            throw new OverlongPackageException(this, "Compact length fields ", len);
        }
        return pb;
    }

    public boolean canWrap(OctoBuffer pb, int plusSize) throws OverlongPackageException {
        if(plusSize<=0x7f) {
            pb.ensureWritable(plusSize+1);
            pb.writeByte(plusSize);
        } else
        if(plusSize<=0x3fff) {
            pb.ensureWritable(plusSize+2);
            pb.writeShort(plusSize | 0x8000);
        } else
        if(plusSize<=0x3fffffff) {
            pb.ensureWritable(plusSize+4);
            pb.writeInt(plusSize | 0xc0000000);
        } else {
            throw new OverlongPackageException(this, "Compact length fields ", plusSize);
        }
        return true;
    }

    public boolean canHandle(OctoBuffer target, String text) {
        target.writeShort(0x8000);
        target.writePrefixedString(text);
        return true;
    }

    public DataBlock transform(DataBlock pb) throws ContextException {
        pending = 0;
        final int avail = pb.readUnsignedByte();
        if (avail == 0) return null;
        int length = pb.byteAt(0);
        final int headlen;
        if (length>=0) {
            headlen = 1;
        } else
        if ( length<-0x40) {
            if (avail<2) return null;
            headlen = 2;
            final int nxt = pb.unsignedByteAt(1);
            length = ((length<<8) & 0x3fff) | nxt;
            if (length==0) {
                // a zero length announces a text message instead of a packet
                if (avail < 2+4) return null;
                // The text size follows the 2-byte marker, read as an int at offset 2.
                final int size = pb.intAt(2);
                if (avail < 2+4+size) return null;
                pb.skip(6L);
                throw new ShapeException(this, pb.readString(size));
            }
        } else {
            if (avail < 4) return null;
            headlen = 4;
            final int nxt = pb.mediumAt(1);
            length = ((length<<24) & 0x3fffffff) | nxt;
        }
        // pending holds the byte count the whole framed packet needs, and it keeps that value when
        // this returns null for lack of data.
        if (avail<(pending=length+headlen)) return null;
        final DataBlock ret = pb.slice(headlen, length);
        pb.skip((long) (length+headlen));
        return ret;
    }

    public boolean canBuffer(BinaryData pb) {
        return pb.digestLength()>=6 && pb.shortAt(0)==0x8000;
    }
}
