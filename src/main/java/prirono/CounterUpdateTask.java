package prirono;

/**
 * Hands one directory answer to a DirectoryAnswer on its own component: a value is stored and the
 * answer checked for completion; a failure ends the answer if its handler says so.
 */
public class CounterUpdateTask implements Runnable {

    final DirectoryAnswer answer;
    private final String key;
    private final TimedNode node;
    private final int status;

    CounterUpdateTask(DirectoryAnswer answer, String key, TimedNode node, int status) {
        this.answer = answer;
        this.key = key;
        this.node = node;
        this.status = status;
    }

    public void run() {
        if (this.answer.isShutdown()) {
            return;
        }
        if (this.node == null) {
            if (this.status != 0 && this.answer.handleFailure(this.key, this.status)) {
                DirectoryAnswer.shutdownWith(this.answer, this.status);
            }
            return;
        }
        DirectoryAnswer.storeAnswerFor(this.answer, this.key, this.node, false);
        DirectoryAnswer.checkCompleteFor(this.answer);
    }
}
