/*
 * A counter that writes itself to a packet handler through apply and registers itself when
 * constructed. Unless the flags include RequestBase.UNREGISTERED, the constructor adds it to the
 * scheduler's timers and takes its name from the counter system's registration; close undoes both.
 * Every shutdown path ends in close, which does its work once and returns false on later calls.
 */
package prirono;

import prirono.syncexec2.ShutdownNotifier;
import prirono.syncexec2.Signal;
import prirono.util.Renderable;
import prirono.util.TextAppender;

public abstract class CounterSetter extends Counter implements ShutdownNotifier, Marker2, Renderable {
    final long flags;
    final CompoundName counter;
    final TimerScheduler context;
    final CounterSystem sampler;
    boolean active = false;
    final Object[] arguments;

    abstract void apply(PacketHandler2 handler);

    /**
     * The counter is written by applying it to the handler.
     */
    @Override
    void writeTo(PacketHandler2 sink) {
        apply(sink);
    }

    final boolean close() {
        // The active field marks the setter as closed, so a second close leaves the timers and the
        // counter system untouched.
        if (active)
            return false;
        active = true;
        if ((flags & RequestBase.UNREGISTERED) == 0L) {
            context.timers.remove(this);
            sampler.unregisterCounter(this);
        }
        return true;
    }

    /**
     * Stopping the setter, whatever the signal, closes it.
     */
    public void notifyShutdown() {
        close();
    }

    public void finish(Signal signal) {
        close();
    }

    public void stop(Signal signal) {
        close();
    }

    CounterSetter(long flags0, CompoundName counter0, TimerScheduler context1, Object[] arguments1) {
        flags = flags0;
        context = context1;
        sampler = context1.context;
        arguments = arguments1;
        if ((flags0 & RequestBase.UNREGISTERED) == 0L) {
            context1.timers.add(this);

            // The name returned by registration is the one kept in counter, not necessarily the
            // one passed in.
            counter = sampler.registerCounter(this, counter0);
        } else {
            counter = counter0;
        }
        // The counter system unregisters a counter by its registered name.
        name = counter;
    }

    @Override
    public final String toString() {
        // Covers calls made before the constructor has set counter.
        if (counter == null)
            return "Uninitialized CounterSetter";
        return new StringBuilder()
                                  .append("CounterSetter for ")
                                  .append(counter.format((short) -1)).toString();
    }

    public final TextAppender renderTo(TextAppender aa) {
        if (counter == null) {
            return aa.appendText("Uninitialized CounterSetter");
        }
        aa.appendText("CounterSetter for ");
        counter.appendTo(aa, (short) -1);
        return aa;
    }
}
