package prirono;

import prirono.collections.util.InsertionOrderSet;
import prirono.syncexec2.Disposable;

/**
 * An event that something became ready: runnables subscribe to it and run, in the order they
 * subscribed, each time it fires. The handle a subscription returns ends it when disposed.
 */
public final class ReadyEvent {

    private final InsertionOrderSet subscribers = new InsertionOrderSet(4);

    /**
     * Adds a runnable that runs each time the event fires from now on.
     *
     * @return the handle that ends the subscription
     */
    public Disposable subscribe(Runnable runnable) {
        synchronized (this.subscribers) {
            this.subscribers.add(runnable);
        }
        return new Subscription(this, runnable);
    }

    /**
     * Runs every subscriber; they run on a copy, so one may end its subscription while it runs.
     */
    public void fire() {
        final Object[] copy;
        synchronized (this.subscribers) {
            copy = this.subscribers.keys();
        }
        for (int i = 0; i < copy.length; i++) {
            ((Runnable) copy[i]).run();
        }
    }

    void unsubscribe(Runnable runnable) {
        synchronized (this.subscribers) {
            this.subscribers.remove(runnable);
        }
    }

    /**
     * Ends one subscription when disposed.
     */
    static final class Subscription implements Disposable {

        private final ReadyEvent event;
        private Runnable runnable;

        Subscription(ReadyEvent event, Runnable runnable) {
            this.event = event;
            this.runnable = runnable;
        }

        public void dispose() {
            final Runnable r;
            synchronized (this) {
                r = this.runnable;
                this.runnable = null;
            }
            if (r != null) {
                this.event.unsubscribe(r);
            }
        }
    }
}
