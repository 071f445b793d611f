package prirono;

/**
 * Handed to the connection by MovedConnectionHandler; it runs once the connection is ready, marks
 * the handler ready and lets its state handler report the new state.
 */
public class ComponentInitTask implements Runnable {

    final MovedConnectionHandler owner;

    ComponentInitTask(MovedConnectionHandler owner) {
        this.owner = owner;
    }

    public void run() {
        synchronized (this.owner) {
            if (this.owner.closed) {
                return;
            }
            this.owner.ready = true;
        }
        // The handler is created after this task is handed over, so an early run finds none yet;
        // the handler then starts from the ready state set above.
        if (this.owner.handler != null) {
            this.owner.handler.run();
        }
    }
}
