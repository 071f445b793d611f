package prirono;

import prirono.syncexec2.ShutdownNotifier;
import prirono.syncexec2.Signal;

/**
 * A record kept by a TimerScheduler under a counter name until it is finished. Unless its flags
 * have bit 33 set, it is registered with the counter system for its lifetime and listed among
 * the scheduler's timers. What it reports about itself is given by report.
 */
public abstract class RequestBase extends Counter implements ShutdownNotifier {

    /** Bit 33 of the flags: neither registered nor listed as a timer. */
    static final long UNREGISTERED = 0x200000000L;

    /** The flags the record was made with. */
    final long id;

    /** The scheduler the record belongs to. */
    final TimerScheduler scheduler;

    /** The arguments given when the record was made. */
    final Object[] params;

    /** Set once the record has been detached; nothing is reported afterwards. */
    boolean suspended = false;

    private boolean detached = false;

    RequestBase(long flags, CompoundName source, TimerScheduler scheduler, Object[] params) {
        this.id = flags;
        this.scheduler = scheduler;
        this.params = params;
        this.owners = scheduler.key;
        this.key = source;
        this.type = source;
        if ((flags & UNREGISTERED) == 0L) {
            scheduler.timers.add(this);
            this.name = scheduler.context.registerCounter(this, source);
        } else {
            this.name = source;
        }
    }

    /**
     * Reports this record to the handler; by default it has nothing to report.
     */
    void report(PacketHandler2 handler) {
    }

    @Override
    void writeTo(PacketHandler2 sink) {
        report(sink);
    }

    /**
     * Takes the record off its scheduler and counter system. Only the first call does so and
     * returns true.
     */
    boolean detach() {
        if (detached) return false;
        detached = true;
        suspended = true;
        if ((id & UNREGISTERED) == 0L) {
            scheduler.timers.remove(this);
            scheduler.context.unregisterCounter(this);
        }
        return true;
    }

    /**
     * Ends the record.
     */
    public final void finish() {
        detach();
    }

    public void notifyShutdown() {
        finish();
    }

    public void finish(Signal signal) {
        finish();
    }

    public void stop(Signal signal) {
        finish();
    }

    @Override
    public String toString() {
        return getClass().getName() + " " + name;
    }
}
