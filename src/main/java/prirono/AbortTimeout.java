package prirono;

/**
 * Posted by HttpDispatcher.unregister when the last handler is gone: the dispatcher ends unless a
 * handler was registered again in the meantime.
 */
public class AbortTimeout implements Runnable {

    final HttpDispatcher dispatcher;

    AbortTimeout(HttpDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void run() {
        // A dispatcher that already ended has nothing left to abort.
        if (!this.dispatcher.isAlive()) {
            return;
        }
        HttpDispatcher.abortIfIdle(this.dispatcher);
    }
}
