package prirono;

import prirono.util.LongList;
import prirono.util.OctoBuffer;

/**
 * Sends the time requests of a UdpSocket: each run sends one request to the time server and
 * schedules the next, up to MAX_POLLS requests POLL_INTERVAL apart. The local send time of each
 * request is kept in the socket's pool; the request carries its pool index, added to the socket's
 * nonce and masked, which the reply gives back.
 */
public final class KeepAliveSender implements Runnable {

    /** Milliseconds between two requests. */
    private static final int POLL_INTERVAL = 1000;

    /** Requests sent at most. */
    private static final int MAX_POLLS = 5;

    /** First int of a time request. */
    private static final int REQUEST_MAGIC = 0x0c70c10c;

    final UdpSocket owner;

    KeepAliveSender(UdpSocket owner) {
        this.owner = owner;
    }

    public void run() {
        final SocksChannelBase socket = UdpSocket.getSocket(owner);
        if (socket == null) {
            return;
        }
        final LongList pool = UdpSocket.getPool(owner);
        if (pool.count() >= MAX_POLLS) {
            return;
        }
        final long now = socket.getComponent().now();
        final int index = pool.count();
        pool.add(now);
        final OctoBuffer request = new OctoBuffer(8);
        request.writeInt(REQUEST_MAGIC);
        request.writeInt((index + UdpSocket.getNonce(owner)) ^ 0xc70c10c);
        if (!socket.send(request, UdpSocket.getAddress(owner))) {
            Log.log("Could not send time request " + index + " to " + UdpSocket.getAddress(owner), 15, "TimeGetter");
        }
        if (pool.count() < MAX_POLLS) {
            UdpSocket.scheduleAt(owner, now + POLL_INTERVAL, this);
        }
    }
}
