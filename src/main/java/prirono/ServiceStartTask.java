/*
 * Runnable that does nothing once the builder has shut down. Otherwise it asks the examiner for
 * the next SocketBuilder from the component and the two inputs, has the current builder track it,
 * and schedules it as the next link of the chain.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;

public class ServiceStartTask implements Runnable {
    final ProxyExaminer3 owner;
    private final SocketBuilder builder;
    private final SyncTSComponent component;
    private final LongPair2 inputA;
    private final LongPair2 inputB;

    ServiceStartTask(ProxyExaminer3 starter, SocketBuilder socketBuilder, SyncTSComponent syncComponent, LongPair2 inputA, LongPair2 inputB) {
        owner = starter;
        builder = socketBuilder;
        component = syncComponent;
        this.inputA = inputA;
        this.inputB = inputB;
    }

    public void run() {
        if (builder.isShutdown()) return;
        SocketBuilder next = owner.examine(component, inputA, inputB);
        builder.track(next);
        SocketBuilder.scheduleChain(builder, next);
    }
}
