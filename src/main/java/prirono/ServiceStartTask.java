package prirono;

import prirono.syncexec2.SyncTSComponent;

public class ServiceStartTask implements Runnable {
    final ServiceStarter owner;
    private final SocketBuilder builder;
    private final SyncTSComponent component;
    private final LongPair2 inputA;
    private final LongPair2 inputB;

    ServiceStartTask(ServiceStarter starter, SocketBuilder socketBuilder, SyncTSComponent syncComponent, LongPair2 inputA, LongPair2 inputB) {
        owner = starter;
        builder = socketBuilder;
        component = syncComponent;
        this.inputA = inputA;
        this.inputB = inputB;
    }

    public void run() {
        // A cancelled builder starts nothing further.
        if (builder.isCancelled()) return;
        SocketBuilder next = owner.createBuilder(component, inputA, inputB);
        // The new builder is chained after the current one, so it runs only once that one is done.
        builder.scheduleAfter(next);
        SocketBuilder.scheduleChain(builder, next);
    }
}
