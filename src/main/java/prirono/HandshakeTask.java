package prirono;

/**
 * The ready task of an SshHandshake: posted when the handshake starts and whenever the
 * connection is ready again, it carries the SSL handshake on as far as it can go.
 */
public class HandshakeTask implements Runnable {

    final SshHandshake owner;

    HandshakeTask(SshHandshake owner) {
        this.owner = owner;
    }

    public void run() {
        if (this.owner.isShutdown()) {
            return;
        }
        SshHandshake.continueHandshake(this.owner);
    }
}
