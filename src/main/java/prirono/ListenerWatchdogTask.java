/*
 * When run, restarts the listener for a config node only if the listener's map still holds this
 * same handle for that node. A handle that has already been replaced is ignored, so an older
 * watchdog does nothing.
 */
package prirono;

public class ListenerWatchdogTask implements Runnable {
    final ReconfigurableListener listener;

    private final ConfigNode node;

    private final ConnectionHandle handle;

    ListenerWatchdogTask(ReconfigurableListener a, ConfigNode as,
            ConnectionHandle hand) {
        this.listener = a;
        this.node = as;
        this.handle = hand;
    }

    public void run() {
        if (ReconfigurableListener.getListeners(this.listener).get( this.node ) == this.handle) {
            Log.log(
                    "Listener on " + this.node + " shut down unexpectedly", 12,
                    "socksys" );
            ReconfigurableListener.restart(
                    this.listener,
                    this.handle, this.node.toString() );
        }
    }
}
