package prirono;

import prirono.syncexec2.Completable;
import prirono.syncexec2.Guard;
import prirono.syncexec2.Signal;
import prirono.syncexec2.TimedOperation;

/**
 * One request for the time of a time server, as an alternative of a race between servers: when
 * started it opens its connection; a reply completes it with a time sample, which goes to the
 * time service, and anything else fails it.
 */
public abstract class TimedRequest extends TimedOperation {

    /** Gets the samples. */
    protected final TimeGetterComponent timer;

    /** The time server asked. */
    protected final ConfigNode server;

    /** How the server is reached. */
    protected final ConnectOptions config;

    /** The name of the request in log messages. */
    protected final String label;

    /**
     * @param timer the time service the sample goes to; the request runs on its component
     * @param addr the time server
     * @param config how the server is reached
     */
    protected TimedRequest(TimeGetterComponent timer, ConfigNode addr, ConnectOptions config) {
        super(timer.getComponent());
        this.timer = timer;
        this.server = addr;
        this.config = config;
        this.label = "Time request to " + addr;
    }

    /**
     * Opens the connection to the server; the subclass sends its request once it is open.
     */
    protected abstract void openConnection();

    @Override
    protected void doStart() {
        openConnection();
    }

    /**
     * @return the time now, on the clock of the component
     */
    protected final long now() {
        return this.component.now();
    }

    /**
     * Makes the child part of the request, so that it is closed when the request ends.
     */
    protected final void attach(Completable child) {
        attachChild(child);
    }

    /**
     * @return a signal from this request carrying its current state
     */
    protected final Signal newSignal() {
        return Signal.of(this, this.label);
    }

    /**
     * Checks that the guarded work succeeded; otherwise the request ends with its status.
     *
     * @return true if the request may go on
     */
    protected final boolean verify(Guard guard, String reason) {
        if (guard.isSuccessful()) {
            return true;
        }
        shutdownWithStatusOf(guard, reason);
        return false;
    }

    /**
     * Ends the request with a failure.
     */
    protected final void fail(int code) {
        Log.log(this.label + " failed with " + code, 15, "TimeGetter");
        failWithStatus(code);
    }

    /**
     * Ends the request with a sample: the local time the request was sent, the server's time when
     * it got it, the server's time when it answered, and the local time the answer came.
     */
    protected final void complete(long sent, long serverReceived, long serverSent, long received) {
        if (isShutdown()) {
            return;
        }
        TimeGetterComponent.settingsOf(this.timer).recordSample(sent, serverReceived, serverSent, received);
        complete(40001);
    }

    @Override
    public String toString() {
        return this.label;
    }
}
