/*
 * Stream link that, on each release, polls an OperationAttemptSequential's transferData and reacts
 * when the status changes.
 */
package prirono.syncexec2;

import prirono.StreamLink;

public class StatusChangeHandler implements StreamLink {
    final OperationAttemptSequential operation;

    StatusChangeHandler(OperationAttemptSequential op) {
        operation = op;
    }

    public void release() {
        int i;

        i = operation.transferData();

        // A shutdown status shuts the operation down and skips the change tracking.
        if (StatusCodes.isShutdown(i)) {
            OperationAttemptSequential.shutdownOf(operation, i);
            return;
        }

        if (i != OperationAttemptSequential.getLastStatus(operation)) {
            OperationAttemptSequential.setLastStatus(operation, i);

            // A change to 10000 is only recorded; any other new status unbinds this handler and
            // runs the callback, so the sequence 10000 then 10001 runs it once.
            if (i != 10000) {

                operation.unbindHandler(OperationAttemptSequential.getChannel(operation), this);

                if (operation.callback != null) {
                    operation.callback.run();
                }
            }
        }
    }

}
