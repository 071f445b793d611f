package prirono;

/**
 * Runs when a delegated task of the SSL engine, run for an SshHandshake as an operation of its
 * own, is over: the handshake goes on with the engine's next delegated task or its next step.
 */
public class SslHandshakeTask implements Runnable {

    final SshHandshake handshake;

    SslHandshakeTask(SshHandshake handshake) {
        this.handshake = handshake;
    }

    public void run() {
        if (this.handshake.isShutdown()) {
            return;
        }
        this.handshake.component.post(new SshHandshakeTask(this.handshake));
    }
}
