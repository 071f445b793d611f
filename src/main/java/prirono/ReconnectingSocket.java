package prirono;

import prirono.syncexec2.ShutdownableComponent;
import prirono.syncexec2.SyncTSComponent;

/**
 * A socket that an octostream dispatcher of its address reports to; the dispatcher's completion
 * runs on the socket's executor.
 */
public class ReconnectingSocket extends ShutdownableComponent {

    /**
     * The component the socket's tasks run on.
     */
    public final SyncTSComponent executor;

    public ReconnectingSocket(SyncTSComponent executor) {
        super(executor);
        this.executor = executor;
    }

    /**
     * Runs the task on the given component; callable from any thread.
     */
    public final void schedule(SyncTSComponent on, Runnable task) {
        on.post(task);
    }
}
