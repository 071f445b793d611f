package prirono;

import java.io.IOException;

/**
 * Watches the owner's channel for write readiness while the connection is
 * being set up.
 */
public class ConnectionPoller implements WriteListener {
    /**
     * The owner whose channel, socket and output are driven; fixed at construction.
     */
    final PollOwner owner;

    ConnectionPoller(PollOwner m) {
        this.owner = m;
    }

    @Override
	public void writeReady() {
        try {
            // Runs only when the channel's event set reports every event flagged for this socket.
            if (PollOwner.channelOf(owner).events.flagAll(TcArrayChannel.socketOf(PollOwner.channelOf(owner))))// all events for the socket
            {
                owner.flushOutput();
                owner.readPending();
                // Tears down only when an abort was requested and the owner never became ready; a
                // ready owner keeps its socket.
                if (TcArrayChannel.isAbortPending(PollOwner.channelOf(owner)) && !owner.isReady()) {
                    // The listener is removed before shutdown so no further write callbacks reach
                    // this poller.
                    TcArrayChannel.socketOf(PollOwner.channelOf(owner)).removeWriteListener(this);
                    TcArrayChannel.socketOf(PollOwner.channelOf(owner)).shutdown();
                    TcArrayChannel.setAborted(PollOwner.channelOf(owner), true);
                } else {
                    PollOwner.channelOf(owner).events.flagAll(TcArrayChannel.socketOf(PollOwner.channelOf(owner)));// all events for this socket now flagged
                }
            }
        } catch (IOException e) {
            // Any I/O failure while flushing or reading fails the whole channel with one status
            // code.
            TcArrayChannel.failWith(PollOwner.channelOf(owner), 40102);
        }
    }
}
