package prirono;

import prirono.syncexec2.SyncTSComponent;

/**
 * Base of objects tied to a component with a timeout in milliseconds.
 */
public abstract class TimedComponent {

    protected final SyncTSComponent component;
    protected final int timeout;

    protected TimedComponent(SyncTSComponent component, int timeout) {
        this.component = component;
        this.timeout = timeout;
    }
}
