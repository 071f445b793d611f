package prirono;

/**
 * Runs when a directory lookup has nothing pending after its start: the answers already in are
 * handed out.
 */
public class LogFlushTask implements Runnable {

    final ResolveTask owner;

    LogFlushTask(ResolveTask owner) {
        this.owner = owner;
    }

    public void run() {
        DirectoryAnswer.checkCompleteFor(ResolveTask.getOuter(owner));
    }
}
