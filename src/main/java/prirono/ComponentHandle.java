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

	/**
	 * Registers the name of a resource of the component with the auditor's registry, which keeps
	 * names only.
	 *
	 * @return the task that takes the registration off again
	 */
	public Runnable subscribe(CompoundName name, prirono.util.Resource resource) {
		final CompoundName actual = auditor.registry.register(name);
		return new UnsubscribeTask(auditor.registry, actual);
	}

	/** Takes a registration off the registry when run. */
	static final class UnsubscribeTask implements Runnable {
		private final CounterRegistry registry;
		private final CompoundName name;

		UnsubscribeTask(CounterRegistry registry, CompoundName name) {
			this.registry = registry;
			this.name = name;
		}

		public void run() {
			registry.unregister(name);
		}
	}
}
