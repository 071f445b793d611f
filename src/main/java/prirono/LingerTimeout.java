package prirono;

/**
 * The unregister task of a PrefixgramDispatcher2: once no prefix is bound, the dispatcher shuts
 * down, after the channel's linger time if it has one.
 */
public class LingerTimeout implements Runnable {

    final PrefixgramDispatcher2 owner;

    LingerTimeout(PrefixgramDispatcher2 owner) {
        this.owner = owner;
    }

    public void run() {
        // A quick shutdown gives up when a prefix was bound again, and reschedules this task while
        // the channel still lingers.
        PrefixgramDispatcher2.tryShutdownFor(this.owner, true);
    }
}
