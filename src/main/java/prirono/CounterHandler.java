/*
 * Feeds records from a counter set to a packet handler and keeps the final values of counters
 * removed from that set. onStart registers this handler as a collector, starts its task and stamps
 * the start time. With prefixing on, it also snapshots the set, so shared counters go out with
 * their earlier values alongside the current one. Removed counters are added to the collected list
 * through collectRemoved, and drainCollected hands that list over once the counter set is idle.
 */
package prirono;

import prirono.collections.util.CircularArrayList;
import prirono.collections.util.Collection;
import prirono.collections.util.InsertionOrderSet;
import prirono.syncexec2.SyncTSComponent;

public final class CounterHandler
    extends prirono.syncexec2.TaskComponent
{
    private long startTick, lastTick;

    private CounterSnapshot prefixTable;

    private CounterSystem counterSet;

    private StreamListener sink;

    private AttributeMap pending;

    private InsertionOrderSet listener;

    private CircularArrayList collected = new CircularArrayList();

    private boolean prefixed;

    private final Runnable flushTask = new FlushQueueTask(this);

    private final PacketHandler2 receiver = new RemovedCounterListener(CounterHandler.this);

    public CounterHandler(SyncTSComponent component, 
                          boolean prefixed,
                          CounterSystem counterSet, StreamListener sink)
    {
        super(component);
        this.counterSet = counterSet;
        this.sink = sink;
        this.prefixed = prefixed;
    }

    @Override
    public void onStart()
    {
        if (prefixed)
            prefixTable = new CounterSnapshot(this.counterSet);
        // When prefixing is off, prefixTable is still null here, so the collector is registered
        // without a snapshot.
        counterSet.addCollector(CounterHandler.this, prefixTable);
        startTask(new RunnableTask(CounterHandler.this));
        startTick = lastTick = context.currentTime();
    }

    private void forwardPrefixed(PacketHandler2 h, CounterRecord attr) {
        // Only shared counters in prefixed mode that have a real value (not Long.MIN_VALUE) and a
        // snapshot slot (index not -1) go out as a ByteSource of previous, base and current value;
        // every other record sends itself.
        if (attr instanceof SharedCounter && prefixed) {
            SharedCounter rec = (SharedCounter) attr;
            if (rec.value!=Long.MIN_VALUE && rec.index != -1) {
                h.handle(attr.key, 
                        new ByteSource(attr.type,
                                prefixTable.previous[rec.index],
                                prefixTable.base[rec.index],
                                rec.value));
                // Both snapshot entries move to the value just sent, so the next record of this
                // counter is measured from it.
                prefixTable.previous[rec.index] = prefixTable.base[rec.index] =
                        rec.value;
                return;
            }
        }
        attr.sendTo(h);
    }

    public void dispatch(CounterRecord attr) {
        attr.sendTo(receiver);
    }

    public Collection drainCollected() 
    {
        if (!counterSet.isIdle())
            Assert.verify(false, 
                        "CounterComponent not empty: " + counterSet);
        // The old list is handed out whole and replaced, so later removals do not reach what the
        // caller holds.
        CircularArrayList drained = collected;
        collected = new CircularArrayList(0);
        return drained;
    }    

    /**
     * Keeps the last value of a counter removed from the counter set, with its name, among the
     * collected ones.
     */
    static void collectRemoved(CounterHandler handler, CompoundName name, TimedValue value)
    {
        handler.collected.add(new prirono.util.Pair(name, value));
    }

    static CounterSystem getCounterSet(CounterHandler handler)
    {
        return handler.counterSet;
    }

    static CounterSnapshot getPrefixTable(CounterHandler handler)
    {
        return handler.prefixTable;
    }
}
