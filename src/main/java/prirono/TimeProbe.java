package prirono;

import prirono.syncexec2.Guard;
import prirono.syncexec2.Signal;
import prirono.util.ByteUtils;
import prirono.util.OctoBuffer;
import prirono.util.EndOfBufferException;

/**
 * Class used to actually get the time from a remote server.
 *
 */
public final class TimeProbe extends TimedRequest implements ReadListener, WriteListener {

    private ConnectionContext2 request;
    private final int nonce;
    /**
     * 24 bytes: two ints of request, or two ints plus two longs of reply.
     */
    private final OctoBuffer buffer = new OctoBuffer(4*6);
    private long startTime;
    private long returnTime = 0;
    private final ConnectingStream stream;

    TimeProbe(TimeGetterComponent timer, ComponentMapper addr, ConnectOptions config) {

        super(timer, addr, config);

        stream = addr.createSession(component.getSocketSystem(), config);
        attach(stream);
        // The nonce must be non-zero, so keep drawing until it is.
        int r2, r1;
        // Nonce is drawn until non-zero.
        do {
            r1 = ByteUtils.random.nextInt();
            r2 = r1;
        } while (r1 == 0);

        nonce = r2;
    }

    /**
     * Sends the request once the stream is open.
     */
    @Override
    protected final void openConnection() {
        stream.addRunnable(new StreamOpenedTask(this));
    }

    private void sendRequest() {
        request = stream.getStream();
        // Child of the probe so the stream closes when the probe's timer closes it.
        addChild(request);// just to ensure that it closes if the timer closes
        buffer.writeInt(208_716_044);// 0x0c70c10c
        buffer.writeInt(nonce);
        request.setOption(2,Boolean.TRUE); // want dedicated reader thread
        request.addWriteListener(this);
    }

    /**
     * Called when the stream can be written. Once the request is fully written we wait for the reply.
     */
    public void writeReady() {
        // The start time is taken on every write callback, so it ends up as the time of the final
        // write.
        startTime = now();
        request.write(buffer);
        // A fully written request switches the stream from writing to reading.
        if (buffer.isEmpty()) {
            request.removeWriteListener(this);
            request.addReadListener(this);
        }
    }

    /**
     * Called when data can be read from the stream.
     */
    public void cancel() {
        // The first read callback, seen with an empty buffer, records the reply's arrival time.
        if (buffer.isEmpty()) {
            returnTime = now();
        }
        try {
            // Reads only what is missing to reach 24 bytes; end of stream before that fails the
            // probe.
            if (request.read(buffer,6*4-buffer.available())==-1) {
                fail(40103);
                return;
            }
            if (buffer.available()!=6*4) { return; } // not all items are in 
            request.removeReadListener(this);
            // we are done, check magic
            int magic = buffer.readInt();
            if (magic != -1056149483) {
                Log.log(label + ": Bad magic on return: " + magic, 12, "TimeGetter");
                fail(40104);
                return;
            }
            // Next Nonce/Hash
            int ab = buffer.readInt();
            // The server must echo the nonce XORed with the request magic; anything else is
            // rejected.
            if (ab == (nonce ^ (0x0c70c10c))) {
                // Then the time and finally the log.
                long serverTime = buffer.readLong();
                long serverTick = buffer.readLong();
                complete(startTime, serverTime, serverTick, returnTime);
            } else {
                Log.log(label + ": Bad nonce on return: " + nonce + " -> " + ab, 12, "TimeGetter");
                fail(40104);
            }
        } catch (EndOfBufferException e) {
            fail(40040);
        }
    }

    static ConnectingStream streamOf(TimeProbe probe) {
        return probe.stream;
    }

    static Signal newSignalFor(TimeProbe probe) {
        return probe.newSignal();
    }

    static void sendRequestFor(TimeProbe probe) {
        probe.sendRequest();
    }

    static boolean verifyFor(TimeProbe probe, Guard guard, String reason) {
        return probe.verify(guard, reason);
    }

    static boolean handleFailure(TimeProbe probe, prirono.syncexec2.ShutdownTarget target, String reason) {
        return probe.shutdownWithStatusOf(target, reason);
    }
}
