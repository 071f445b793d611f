package prirono;

import prirono.syncexec2.SyncTSComponent;

/**
 * A component's entry with the context auditor: while open, it is registered with the auditor and
 * holds the component's counter system and the state its counters are set through.
 */
public final class ComponentHandle {

	private final ContextAuditor auditor;

	private final CounterSystem counters;

	private final TimerScheduler state;

	private boolean closed = false;

	public ComponentHandle(ContextAuditor auditor, SyncTSComponent component) {
		this.auditor = auditor;
		this.counters = new CounterSystem(component, auditor.registry);
		this.state = counters.createSetter(new Object[] { component });
		auditor.addContext(this);
	}

	/**
	 * Gets the state the component's counters are set through.
	 */
	public TimerScheduler getState() {
		return state;
	}

	/**
	 * Leaves the auditor; later calls do nothing.
	 */
	public void close() {
		synchronized (this) {
			if (closed) return;
			closed = true;
		}
		auditor.removeContext(this);
	}
}
