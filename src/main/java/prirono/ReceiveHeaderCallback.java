package prirono;

import prirono.syncexec2.ReceiveOperation;

/**
 * Runs when the response header a ReceiveHeaderTask waited for has been read or the read failed.
 * A proxy asked to CONNECT must answer 200; then, or with any answer when the test does not
 * connect, the proxy test goes on with its next step. Otherwise its error task runs.
 */
public class ReceiveHeaderCallback implements Runnable {

    final ReceiveHeaderTask task;
    private final ReceiveOperation operation;

    ReceiveHeaderCallback(ReceiveHeaderTask task, ReceiveOperation operation) {
        this.task = task;
        this.operation = operation;
    }

    public void run() {
        final HttpProxyTest test = ReceiveHeaderTask.getTest(this.task);
        if (!this.operation.isSuccessful()) {
            if (HttpProxyTest.isLogging(test)) {
                HttpProxyTest.logMessage(test, "Reading the response header failed: " + this.operation.describeStatus());
            }
            HttpProxyTest.getErrorTask(test).run();
            return;
        }
        final HttpResponseHeader response = this.operation.getResponse();
        if (HttpProxyTest.isLogging(test)) {
            HttpProxyTest.logMessage(test, "receiveHeader got " + (response == null ? "no header" : response.getStatusLine()));
        }
        if (HttpProxyTest.usesConnect(test) && (response == null || response.getStatusCode() != 200)) {
            HttpProxyTest.getErrorTask(test).run();
            return;
        }
        HttpProxyTest.doStep(test, HttpProxyTest.getConnection(test));
    }
}
