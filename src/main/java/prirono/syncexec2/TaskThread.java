/*
 * Runs a blocking operation's createRequest on its own thread, and the finally block always posts
 * a ResultDelivery to the operation's component. A RuntimeException becomes a 40025 reason
 * carrying its message and is then rethrown.
 */
package prirono.syncexec2;

import prirono.OctoThread;

public class TaskThread extends OctoThread {
    final BlockingOperation task;

    TaskThread(BlockingOperation task, String name) {
        super(name);
        this.task = task;
    }

    @Override
    public void runTask() {
        CompletionResult reason = Results.PENDING;
        try { reason = task.createRequest(); }
        catch (final RuntimeException re) {
            reason =
                Reasons.reasonWithText(40025,
                                              "Caught exception: " +
                                                  re.getMessage());
            throw re;
        } finally {
            task.component.execute(new ResultDelivery(this, reason));
        }
        // Reached only when createRequest returns normally.
        task.operation = null;
    }

    static BlockingOperation taskOf(TaskThread thread) {
        return thread.task;
    }
}
