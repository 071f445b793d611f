package prirono;

import prirono.syncexec2.Reasons;

/**
 * Runs when a ProxyConnector that a ProxyExamServerSelector started has ended: the first server
 * that could be reached becomes the selected one and ends the selection; when every server of
 * the group has failed, the selector goes on with the next group.
 */
public class ProxySelectTask implements Runnable {

    final ProxyExamServerSelector selector;
    private final ProxyConnector connector;
    private final Address address;

    ProxySelectTask(ProxyExamServerSelector selector, ProxyConnector connector, Address address) {
        this.selector = selector;
        this.connector = connector;
        this.address = address;
    }

    public void run() {
        if (this.selector.isShutdown()) {
            return;
        }
        if (this.connector.isSuccess()) {
            Log.log("Selected " + this.address + " as proxy examination server", 15, "pe.SerSel");
            ProxyExamServerSelector.setSelectedServer(this.selector, this.address);
            this.selector.finish(Reasons.END);
            return;
        }
        Log.log("Could not use " + this.address + " as proxy examination server: "
                + this.connector.status(), 15, "pe.SerSel");
        this.selector.attemptCount--;
        if (this.selector.attemptCount <= 0) {
            ProxyExamServerSelector.proceed(this.selector);
        }
    }
}
