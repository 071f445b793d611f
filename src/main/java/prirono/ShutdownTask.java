package prirono;

/**
 * Marks the socket as not running before draining its queue.
 */
public class ShutdownTask implements Runnable {
    final AbstractPacketSocket socket;

    ShutdownTask(AbstractPacketSocket sock) {
        this.socket = sock;
    }

    public void run() {
    	AbstractPacketSocket.setRunning(this.socket, false);
        this.socket.drainQueue();
    }
}
