package prirono;

import prirono.collections.util.InsertionOrderSet;
import prirono.syncexec2.StatusCodes;
import prirono.syncexec2.SyncTSComponent;

/**
 * A connect whose listeners are told once how it ended. A DelayedAbortTask scheduled at
 * construction aborts it with 40120 if it is still active when the delay has passed.
 */
public class ConnectDispatcher {

    private final SyncTSComponent component;
    private InsertionOrderSet listeners = new InsertionOrderSet(4);
    private InsertionOrderSet taken;
    private int code = 10000;

    public ConnectDispatcher(SyncTSComponent component, long abortDelay) {
        this.component = component;
        component.schedule(abortDelay, new DelayedAbortTask(this));
    }

    public final boolean isActive() {
        return StatusCodes.isRunning(this.code);
    }

    /**
     * Adds a listener that runs once the connect has ended; after the end it runs at once.
     */
    public final void addListener(Runnable listener) {
        if (this.listeners == null) {
            listener.run();
            return;
        }
        this.listeners.add(listener);
    }

    /**
     * Takes the listeners out of the dispatcher; only the first call gets them.
     * @param keep if true they are kept to be told when the dispatcher ends
     * @return the listeners, or null if they were taken already
     */
    static InsertionOrderSet takeListenersOf(ConnectDispatcher dispatcher, boolean keep) {
        final InsertionOrderSet result = dispatcher.listeners;
        dispatcher.listeners = null;
        if (keep) {
            dispatcher.taken = result;
        }
        return result;
    }

    /**
     * Ends the dispatcher with the code and tells the listeners kept by takeListenersOf.
     * @return false if it had ended already
     */
    static boolean hasPort(ConnectDispatcher dispatcher, int code) {
        if (!dispatcher.isActive()) {
            return false;
        }
        dispatcher.code = code;
        Log.log(dispatcher + " ends with " + StatusCodes.describe(code), 15, "socksys");
        final InsertionOrderSet toTell = dispatcher.taken;
        dispatcher.taken = null;
        if (toTell != null) {
            final Object[] all = toTell.keys();
            for (int i = 0; i < all.length; i++) {
                ((Runnable) all[i]).run();
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "connect dispatcher on " + this.component;
    }
}
