package prirono;

import prirono.syncexec2.BlockingOperation;
import prirono.syncexec2.StartableDelegate;

/**
 * Runs the SSL engine's next delegated task, or, when none is left,
 * updates the handshake status.
 */
public class SshHandshakeTask implements Runnable {
    final SshHandshake handshake;

    SshHandshakeTask(SshHandshake r) {
        handshake = r;
    }

    public void run() {
        // While the engine has delegated tasks, each runs as its own operation with a 15 second
        // timeout, then this task is invoked again.
        final Runnable task = SshHandshake.getEngineSource(handshake).getDelegatedTask();
        if (task != null) {
            final BlockingOperation op = new RunnableComponentTask(this, handshake.component,
                                 "ssl delegated task", task);
            op.setTimeout(15000);
            SshHandshake.invokeWithTask(handshake, new StartableDelegate(op), SshHandshake.getTimeoutTask(handshake));
            return;
        }
        // We are no longer executing a delegated task.
        // Determine the next status.
        SshHandshake.setPendingStatus(handshake, SshHandshake.getEngineSource(handshake).engine.getHandshakeStatus());
        handshake.component.post(SshHandshake.getReadyTask(handshake));
    }
}
