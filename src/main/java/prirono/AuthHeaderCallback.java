package prirono;

import prirono.syncexec2.HttpResponseReader;

/**
 * Runs when the response to the authenticated request of an HttpProxyTest has been read (or the
 * read failed): the test judges that response and ends.
 */
public final class AuthHeaderCallback implements Runnable {

    final AuthHeaderReceiver receiver;
    private final HttpResponseReader reader;

    AuthHeaderCallback(AuthHeaderReceiver receiver, HttpResponseReader reader) {
        this.receiver = receiver;
        this.reader = reader;
    }

    public void run() {
        final HttpProxyTest test = AuthHeaderReceiver.getOwner(receiver);
        if (!reader.isSuccessful()) {
            if (HttpProxyTest.isLogging(test)) {
                HttpProxyTest.logMessage(test, "Reading the authenticated response failed: " + reader.describeStatus());
            }
            HttpProxyTest.getErrorTask(test).run();
            return;
        }
        HttpProxyTest.evaluate(test, reader.getResponse());
    }
}
