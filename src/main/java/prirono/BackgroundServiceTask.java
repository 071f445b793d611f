/*
 * When the owner's flush state is 1, sets it to 2 so a repeated run does nothing. It then takes
 * the next stamp from the component context's proxy manager, or LongPair2.NONE when there is none,
 * reports it through onStateChange and posts the owner's timer to the component.
 */
package prirono;

/**
 * Moves the owner from flush state 1 to 2 and publishes its new state.
 */
public class BackgroundServiceTask implements Runnable {

	final AbstractSyncState owner;
 
    BackgroundServiceTask(AbstractSyncState owner) {
        this.owner = owner;
    }

    public void run() {

        if (AbstractSyncState.getFlushStateOf(this.owner) == 1) {

            AbstractSyncState.setFlushStateOf(this.owner, (short)2);
            if (AbstractSyncState.isClosedOf(this.owner)) {
                Assert.verify(false, "prirono.proxy3.pmcontrol.BackgroundService.java(BackgroundService.java:223)");
            }
            
            final ProxyExaminer3 examiner = AbstractSyncState.componentOf(this.owner).getContext().proxyManager;
            this.owner.currentState = examiner != null ? examiner.nextStamp() : LongPair2.NONE;
            this.owner.onStateChange(this.owner.currentState);
            
            AbstractSyncState.componentOf(this.owner).post(
                this.owner.timer);
        }
        
    }
            
}
