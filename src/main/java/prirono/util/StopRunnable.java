package prirono.util;

import prirono.syncexec2.DisposableRunnable;
import prirono.syncexec2.ShutdownStatusListener;
import prirono.syncexec2.Signal;

/**
 * A runnable used by arStop.
 */
public class StopRunnable implements DisposableRunnable{
    /**
     * Listener that is told to stop when this runs.
     */
    private final ShutdownStatusListener l;
    /**
     * Shutdown signal passed through to the listener.
     */
    private final Signal s;

    /**
     * Creates a new StopRunnable.
     *
     * @param l the ShutdownStatusListener to invoke the stop method on.
     * @param s the shutdown signal to stop with.
     */
    StopRunnable(ShutdownStatusListener l, Signal s){
        this.l = l;
        this.s = s;
    }

    /**
     * Invokes the stop method on the ShutdownStatusListener.
     */
    public void run(){
        // Stopping is delegated as-is; this runnable adds no state or checks of its own.
        l.stop(s);
    }

    /**
     * Returns a string representation for the listener.
     *
     * @return a string representation for the listener.
     */
    @Override
    public String toString(){
        // Shown in logs to say which listener this stop is for.
        return "arStop for "+l;
    }
}
