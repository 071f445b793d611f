/*
 * Scheduled action that finishes detaching a stream. If the stream has a pending connecting
 * handler and its scsi is attached, that handler releases the stream and hands it over. In every
 * case the stream then gets its read and write states back from the scsi and is woken.
 */
package prirono;

import prirono.syncexec2.ComponentNode;
import prirono.syncexec2.ScheduledAction;

public class DetachTask extends ScheduledAction {

    DetachTask(DetachableStream stream, ComponentNode m) {

        super(m);
        owner = stream;
    }

    @Override
	protected void perform() {
        if (DetachableStream.getPendingHandler(owner) != null && DetachableStream.getScsi(owner).isAttached()) {
            // The handler is kept in a local first, because the field is cleared before
            // removeChild and handOver use it.
            ConnectingStream nowPendingHandler = DetachableStream.getPendingHandler(owner);
            DetachableStream.setPendingHandler(owner, null);
            nowPendingHandler.removeChild((ComponentNode) owner);
            nowPendingHandler.handOver(owner);
        }
        owner.restoreState(DetachableStream.getScsi(owner).getReadState(), DetachableStream.getScsi(owner).getWriteState());
        owner.wake();
    }
    final DetachableStream owner;
}
