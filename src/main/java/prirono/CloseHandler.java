package prirono;

import prirono.syncexec2.SyncTSComponent;

public class CloseHandler extends AbstractSyncState {
    final TimeGetterComponent owner;

    CloseHandler(TimeGetterComponent owner, SyncTSComponent component) {
        super(component);
        this.owner = owner;
    }

    @Override
    protected void onStateChange(LongPair2 oldState) {
        TimeGetterComponent.startTimerOf(owner);
    }
}
