package prirono;


/** Hands the task on to its owner unless the task was cancelled. */
public class ConnectionTask implements Runnable {
    
// Fields:

final Http10ClientStreamSocket owner;
/**
 * Checked when run, so a task cancelled after scheduling is not relayed.
 */
private final Task task;

// Constructors:
ConnectionTask(final Http10ClientStreamSocket o, final Task a) { owner = o; task = a; }

// Runnable:
@Override public void run() { if (!task.isCancelled()) Http10ClientStreamSocket.relay(owner, task); }
}
