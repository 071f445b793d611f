package prirono;

import prirono.syncexec2.BlockingOperation;
import prirono.syncexec2.CompletionResult;
import prirono.syncexec2.Reasons;
import prirono.syncexec2.StandardResults;
import prirono.syncexec2.SyncTSComponent;

/**
 * Runs a task of the SSL engine on a thread of its own; a runtime error in the task fails the
 * operation.
 */
public final class RunnableComponentTask extends BlockingOperation {

    final SshHandshakeTask owner;
    private final Runnable task;

    RunnableComponentTask(SshHandshakeTask owner, SyncTSComponent component, String name, Runnable task) {
        super(component, name);
        this.owner = owner;
        this.task = task;
    }

    @Override
    protected CompletionResult createRequest() {
        try {
            task.run();
        } catch (RuntimeException e) {
            Log.log(e, "While running " + task, 10, "SSLMisc");
            return Reasons.reasonWithText(40029, String.valueOf(e));
        }
        return StandardResults.SUCCESS;
    }
}
