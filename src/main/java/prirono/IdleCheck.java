/*
 * Reports OK to the callback when the examiner is not examining and its last completion time is
 * later than the threshold; otherwise the callback is not called.
 */
package prirono;

public class IdleCheck implements Runnable {
    final ProxyExaminer3 examiner;
    private final long threshold;
    private final prirono.syncexec2.ResultCallback callback;

    IdleCheck(ProxyExaminer3 examiner, long threshold,
    prirono.syncexec2.ResultCallback callback) {this.examiner = examiner;
    this.threshold = threshold;
    this.callback = callback;}

    @Override
    public void run() {
        ProxyState q = examiner.currentState();

        if (!q.examining &&
            (q.completedAt > threshold)) {
            callback.acceptTask(prirono.syncexec2.Status.OK);
        }
    }

}
