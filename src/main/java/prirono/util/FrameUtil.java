package prirono.util;

import prirono.HostPort2;

public final class FrameUtil  {

    /**
     * Returns the host port's own byte encoding.
     */
    public static byte[] toBytes(HostPort2 _hostPort) {
        return _hostPort.getBytes();
    }

    /**
     * Builds a frame: the byte 3, the low five bytes of the serial (least significant first), then the payload.
     **/
    public static Block buildFrame(byte[] _payload, long _serial) {
        OctoBuffer buffer = new OctoBuffer();
        buffer.writeByte(3);
        // The cast keeps the low byte; serial bits above 40 are dropped.
        buffer.writeByte((byte)_serial);
        buffer.writeByte((byte)((_serial >> 8) & 0xFF));
        buffer.writeByte((byte)((_serial >> 16) & 0xFF));
        buffer.writeByte((byte)((_serial >> 24)&0xFF));
        buffer.writeByte((byte)((_serial >> 32)&0xFF));
        buffer.writeBytes(_payload);
        // The result wraps the buffer's byte array.
        return new ByteBlock(buffer.toByteArray());
    }
}
