package prirono;

import prirono.syncexec2.ConnectAttempt;
import prirono.syncexec2.SyncTSComponent;

public class CloseHandler extends AbstractSyncState {
    final TimeGetterComponent owner;

    CloseHandler(TimeGetterComponent owner, SyncTSComponent component) {
        super(component);
        this.owner = owner;
    }

    @Override
    protected void onStateChange(LongPair2 oldState) {
        TimeGetterComponent.runStartTimer(owner);
    }

    /**
     * Connecting the clock source starts the time getter, which makes its own connections to the
     * time servers; there is no separate attempt to hand back.
     */
    @Override
    public ConnectAttempt connect(SourceChoice choice) {
        TimeGetterComponent.runStartTimer(owner);
        return null;
    }

    /**
     * Connected while the time getter is running.
     */
    @Override
    public boolean isConnected() {
        final TimeServerGetter timer = TimeGetterComponent.timerOf(owner);
        return timer != null && timer.isRunning();
    }
}
