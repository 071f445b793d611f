package prirono;

import prirono.syncexec2.ConnectAttempt;

/**
 * Runs when the response read started by StartTask3 is over: on success the proxy test goes on
 * with its next step, otherwise its error task runs.
 */
public class CompletionNotifier implements Runnable {

    final StartTask3 task;
    private final ConnectAttempt attempt;

    CompletionNotifier(StartTask3 task, ConnectAttempt attempt) {
        this.task = task;
        this.attempt = attempt;
    }

    public void run() {
        final HttpProxyTest test = this.task.owner;
        if (!this.attempt.isSuccessful()) {
            if (HttpProxyTest.isLogging(test)) {
                HttpProxyTest.logMessage(test, "Reading the response failed: " + this.attempt.describeStatus());
            }
            HttpProxyTest.getErrorTask(test).run();
            return;
        }
        HttpProxyTest.doStep(test, HttpProxyTest.getConnection(test));
    }
}
