/*
 * Starts waiting for a proxy test's response header. It logs if the test logs, builds a receive
 * operation on the test's connection, and starts it with a callback that holds this task and the
 * operation.
 */
package prirono;

import prirono.syncexec2.ReceiveOperation;

public class ReceiveHeaderTask implements Runnable {
    final HttpProxyTest test;

    ReceiveHeaderTask(HttpProxyTest test) {
        this.test = test;
    }

    @Override
    public void run() {
        if (HttpProxyTest.isLogging(test)) {
            HttpProxyTest.logMessage(test, "receiveHeader waits for response from " + HttpProxyTest.getServer(test));
        }
        // The third flag is on only when the test does not use CONNECT.
        ReceiveOperation xpc = new ReceiveOperation(HttpProxyTest.getConnection(test), false, !HttpProxyTest.usesConnect(test), false);
        HttpProxyTest.connectWith(test, xpc, new ReceiveHeaderCallback(this, xpc));
    }

    static HttpProxyTest getTest(ReceiveHeaderTask task) {
        return task.test;
    }
}
