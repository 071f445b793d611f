package prirono;

/**
 * Run by the time source of a LogTime once that source is ready: the LogTime switches from the
 * wall clock to the source's time.
 */
public final class LogTimeReadyCallback implements Runnable {

    final LogTime owner;

    LogTimeReadyCallback(LogTime owner) {
        this.owner = owner;
    }

    public void run() {
        LogTime.onTimeReady(owner);
    }
}
