package prirono;

/**
 * Runnable wrapper that has one fixed SocketHost process its response.
 */
public class OwnerTask implements Runnable {

    final SocketHost owner;

    OwnerTask(SocketHost owner) {
        this.owner = owner;
    }

    public void run() {
        SocketHost.processResponseOf(owner);
    }

}
