package prirono;

import java.io.IOException;

import prirono.collections.util.Collection;

/**
 * A selector that a select thread polls: select waits for registered channels to become ready and
 * gives their registrations; wakeup ends a select from another thread and reset clears a wakeup
 * that came before the select.
 */
public abstract class PollStruct extends AbstractCollectionProvider {

    protected PollStruct(AbstractSocketFactory factory) {
        super(factory);
    }

    /**
     * Waits until at least one registered channel is ready, or until woken up.
     * @return the registrations (TaskHandle) of the ready channels
     */
    public final Collection select() throws IOException {
        return collectAll();
    }

    /**
     * Clears the effect of an earlier wakeup, so the next select waits again.
     */
    public abstract void reset();

    /**
     * Makes a select that is waiting, or the next one, return at once.
     */
    public abstract void wakeup();

    /**
     * Closes the selector; its registrations are cancelled.
     */
    public abstract void close();
}
