package prirono;

import prirono.util.OctoBuffer;

/**
 * Closes a channel once a buffer has been written to it completely: what the channel takes now
 * is written at once, the rest each time the channel can take more.
 */
public final class StreamCloser implements StreamLink {

    private final ConnectionContext2 channel;

    private final OctoBuffer data;

    private StreamCloser(ConnectionContext2 channel, OctoBuffer data) {
        this.channel = channel;
        this.data = data;
    }

    /**
     * Writes the data to the channel and closes it when all is written.
     */
    public static void closeWhenWritten(ConnectionContext2 channel, OctoBuffer data) {
        new StreamCloser(channel, data).release();
    }

    /**
     * The channel can take more: writes on, and closes it once the data is gone or the channel
     * fails.
     */
    public void release() {
        while (!data.isEmpty()) {
            final int written = channel.write(data);
            if (written == 0) {
                channel.addListener(this);
                return;
            }
            if (written < 0) {
                break;
            }
        }
        channel.removeListener(this);
        channel.close();
    }

    @Override
    public String toString() {
        return "close after write of " + channel;
    }
}
