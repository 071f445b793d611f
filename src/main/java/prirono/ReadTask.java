package prirono;

import prirono.util.OctoBuffer;

/**
 * The read side of a MovedConnectionHandler: the moved connection takes from it the data its pipe
 * has read, and it is run when the handler's state changes, to wake the pipe's writer. Once
 * released it gives nothing.
 */
public class ReadTask extends ComponentTask2 implements BufferSource {

    final MovedConnectionHandler owner;

    ReadTask(MovedConnectionHandler owner) {
        super(owner.connection, owner);
        this.owner = owner;
    }

    void runTask() {
    }

    void onComplete() {
    }

    void onFinish() {
        PipeComponent peer = this.owner.peer;
        if (peer != null) {
            peer.sender.wakeUp();
        }
    }

    public OctoBuffer buffer() {
        final PipeComponent peer;
        synchronized (this.owner) {
            if (this.released || this.owner.closed) {
                return null;
            }
            peer = this.owner.peer;
        }
        return peer == null ? null : peer.takeInbound();
    }
}
