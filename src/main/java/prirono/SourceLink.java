package prirono;

import prirono.syncexec2.ConnectAttempt;
import prirono.syncexec2.SyncTSComponent;

/**
 * A source that a SourceConnector keeps connected: it connects in the way it is told, says
 * whether it is connected, and fires its ready event whenever its readiness changes.
 */
public abstract class SourceLink {

    private final SyncTSComponent component;

    /**
     * Fired by the source each time its readiness changes.
     */
    final ReadyEvent readyEvent = new ReadyEvent();

    protected SourceLink(SyncTSComponent component) {
        this.component = component;
    }

    /**
     * @return the component the source runs on
     */
    public final SyncTSComponent getComponent() {
        return this.component;
    }

    /**
     * Starts connecting the source in the chosen way.
     *
     * @return the attempt, which the connector closes when it is replaced
     */
    public abstract ConnectAttempt connect(SourceChoice choice);

    public abstract boolean isConnected();
}
