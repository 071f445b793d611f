package prirono;

import prirono.syncexec2.ReadOperation;

/**
 * The read that is pending on a probe's transport, with the task that runs when it completes; a
 * retry replaces the read and keeps the task.
 */
final class PendingTask {

    /**
     * The read in progress.
     */
    ReadOperation owner;

    /**
     * Runs when the read completes.
     */
    Runnable task;
}
