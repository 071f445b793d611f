package prirono;

/**
 * Runnable wrapper that runs SocketHost.runTask on one fixed owner.
 */
public class OwnerTask implements Runnable {

    final SocketHost owner;

    OwnerTask(SocketHost owner) {
        this.owner = owner;
    }

    public void run() {
        SocketHost.runTask(owner);
    }

}
