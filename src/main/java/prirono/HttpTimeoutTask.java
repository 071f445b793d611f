/*
 * Ends one HTTP proxy test. On success it records a ProxyResult built from the reply and the
 * current time, then closes the owner with 40001.
 */
package prirono;

public class HttpTimeoutTask implements Runnable {

    final ProxyConnector owner;


    private final HttpProxyTest finalTest;

    HttpTimeoutTask(final ProxyConnector owner_, final HttpProxyTest finalTest_) {
        this.owner = owner_;
        this.finalTest = finalTest_;
    }

    /**
     * Runs the enclosing task.
     */
    public void run() {
        if (finalTest.isSuccess()) {
            ProxyConnector.setCurrentProxy(owner, new ProxyResult(new ProtocolFlags(finalTest.getReply(), null, false, true), null, null, null, owner.clock.currentTime()));
            ProxyConnector.closeWith(owner, 40001);
        } else {
            if (finalTest.isSuccess()) {
                Log.log("Http connection timed out.", 10, "pe.CToPES");
            }
            // On failure the owner's pending count drops by one; the test that brings it to zero
            // closes the owner with 40003.
            final int pending = ProxyConnector.getPending(this.owner) - 1;
            ProxyConnector.setPending(this.owner, pending);
            if (pending == 0) {
                ProxyConnector.closeWith(owner, 40003);
            }
        }
    }
}
