package prirono;

import prirono.syncexec2.DisposableRunnable;
import prirono.util.TextAppender;

/**
 * A time source that gives octotime, the time agreed with the time servers, once it has
 * synchronized with them; its timestamps are octotime.
 */
public abstract class OctoTimeSource extends Encoder {

    /**
     * @return the current octotime in milliseconds
     */
    public abstract long octoTime();

    /**
     * Adds a listener that runs each time the time source changes its estimate.
     */
    public abstract void addListener(DisposableRunnable listener);

    /**
     * @return true once the source has tried to synchronize, or has synchronized
     */
    public abstract boolean hasSyncAttempt();

    /**
     * @return true once the source is synchronized with the time servers
     */
    public abstract boolean isSynchronized();

    /**
     * Describes the state of the source for diagnostics.
     */
    public abstract void describe(TextAppender out);

    public final long getTimestamp() {
        return octoTime();
    }
}
