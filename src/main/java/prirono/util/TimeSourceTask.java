package prirono.util;

import prirono.Encoder;

/**
 * Starts a session's time source when run, so that it can be queued on a background component.
 */
public final class TimeSourceTask implements Runnable {

    private final Encoder timeSource;

    private TimeSourceTask(Encoder timeSource) {
        this.timeSource = timeSource;
    }

    public static Runnable of(Encoder timeSource) {
        return new TimeSourceTask(timeSource);
    }

    public void run() {
        timeSource.start();
    }

    @Override
    public String toString() {
        return "start of " + timeSource;
    }
}
