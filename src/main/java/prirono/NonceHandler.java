package prirono;

import prirono.util.OctoBuffer;

/**
 * Gets a connection that a peer opened to join a split socket, once its greeting and cookie were
 * checked: the sequence number following the cookie is read and the connection becomes a pipe of
 * the socket.
 */
public final class NonceHandler implements BufferHandler {

    final SplitBalancer owner;
    private final RouteAttempt attempt;

    NonceHandler(SplitBalancer owner, RouteAttempt attempt) {
        this.owner = owner;
        this.attempt = attempt;
    }

    public void handle(OctoBuffer buffer, ConnectionContext2 context) {
        if (buffer == null || context == null || context.isClosed()) {
            Log.log("Joining connection via " + this.attempt + " failed", 15, "split3");
            return;
        }
        int sequence = readVarInt(buffer);
        if (sequence <= 0) {
            Log.log("Bad sequence number on joining connection via " + this.attempt, 10, "split3");
            context.close();
            return;
        }
        this.owner.addPipe(this.attempt, sequence, buffer, (StreamSocket) context);
    }

    /**
     * Reads the varint the client writes after the cookie (OctoBuffer.writeVarInt): 7 bits per
     * byte, the most significant group first, the top bit set on all but the last byte. Returns
     * -1 when the buffer ends first or the value does not fit.
     */
    private static int readVarInt(OctoBuffer buffer) {
        long value = 0;
        for (int i = 0; i < 5; i++) {
            if (buffer.isEmpty()) {
                return -1;
            }
            int b = buffer.getUnsignedByte(0);
            buffer.skip(1);
            value = (value << 7) | (b & 0x7f);
            if ((b & 0x80) == 0) {
                return value > Integer.MAX_VALUE ? -1 : (int) value;
            }
        }
        return -1;
    }
}
