package prirono;

import prirono.collections.util.InsertionOrderSet;
import prirono.syncexec2.DisposableRunnable;
import prirono.syncexec2.SyncTSComponent;

/**
 * A state that is published on a component: update marks the state as changed and posts one
 * BackgroundServiceTask, which takes the new state, calls onStateChange and then runs the
 * listeners kept in timer. Flush state 0 means nothing was published yet, 1 a publication is
 * pending, 2 the last one is done. The state is closed once its component is shut down.
 */
public abstract class AbstractSyncState extends SourceLink {

    final SyncTSComponent component;

    /**
     * The listeners, run on the component after every published change.
     */
    final Listeners timer = new Listeners();

    /**
     * The state published last; NONE before the first publication.
     */
    LongPair2 currentState = LongPair2.NONE;

    private short flushState = 0;

    private final Runnable flushTask = new BackgroundServiceTask(this);

    protected AbstractSyncState(SyncTSComponent component) {
        super(component);
        this.component = component;
    }

    /**
     * Called on the component with the state just published.
     */
    protected abstract void onStateChange(LongPair2 oldState);

    /**
     * Adds a listener that runs after every change from now on.
     */
    public final void add(DisposableRunnable listener) {
        this.timer.add(listener);
    }

    /**
     * Marks the state as changed; a publication already pending is not posted twice.
     */
    public final void update() {
        if (this.flushState == 1) {
            return;
        }
        this.flushState = 1;
        this.component.post(this.flushTask);
    }

    /**
     * Publishes only if the given state is newer than the one published last.
     */
    public final void update(LongPair2 since) {
        if (since.exceeds(this.currentState)) {
            update();
        }
    }

    public final boolean isClosed() {
        return this.component.isClosed();
    }

    @Override
    public String toString() {
        return getClass().getName() + " on " + this.component + " at " + this.currentState;
    }

    static short getFlushStateOf(AbstractSyncState state) {
        return state.flushState;
    }

    static void setFlushStateOf(AbstractSyncState state, short flushState) {
        state.flushState = flushState;
    }

    static boolean isClosedOf(AbstractSyncState state) {
        return state.isClosed();
    }

    static SyncTSComponent componentOf(AbstractSyncState state) {
        return state.component;
    }

    /**
     * The listener set: running it runs every listener in the order added, on a copy, so a
     * listener may remove itself while it runs.
     */
    static final class Listeners implements Runnable {

        private final InsertionOrderSet listeners = new InsertionOrderSet(4);

        void add(Runnable listener) {
            this.listeners.add(listener);
        }

        boolean remove(Object listener) {
            return this.listeners.remove(listener);
        }

        public void run() {
            final Object[] copy = this.listeners.keys();
            for (int i = 0; i < copy.length; i++) {
                ((Runnable) copy[i]).run();
            }
        }
    }
}
