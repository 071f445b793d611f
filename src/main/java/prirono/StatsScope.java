/*
 * Names every counter, gauge and subscription by extending keyPath with a type and creates each
 * one through the TimerScheduler context. That context also receives posted runnables and
 * cleanups, and serves as the shutdown delegate. Sub-scopes share the same context and only
 * lengthen the path, so a counter c created in subScope("a") is keyed
 * keyPath.withType("a").withType("c").
 */
package prirono;

import prirono.syncexec2.DelegatingStatus;
import prirono.syncexec2.ShutdownTarget;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.Resource;

/**
 * Scope that prefixes the names of its counters with its key path.
 */
public class StatsScope extends DelegatingStatus implements Marker2 {
	
	public final CompoundName keyPath;
	final TimerScheduler context;
	
	public StatsScope(CompoundName keyPath, TimerScheduler context) {
		super();
		this.keyPath = keyPath;
		this.context = context;
	}
	
	protected StatsScope(StatsScope scope) {
		this(scope.keyPath, scope.context);
	}
	
	public final StatsScope subScope(String childName) {
		return new StatsScope(keyPath.withType(childName), context);
	}
	
	@Override
	protected final ShutdownTarget delegate() {
		return context;
	}
	
	public final PipeWrapper toStats() {
		return new PipeWrapper(this);
	}
	
	public final SyncTSComponent getComponent() {
		return context.getComponent();
	}
	
	/**
	 * counter, boundedCounter, flaggedCounter and gauge differ only in which context scheduling
	 * call they use for the extended name.
	 */
	public final ThrottleControl counter(String part, long interval) {
		return context.scheduleOnce(keyPath.withType(part), interval);
	}
	
	public final ThrottleControl boundedCounter(String type, long period, long maximum) {
		return context.scheduleRepeating(keyPath.withType(type), period, maximum);
	}
	
	public final ThrottleControl flaggedCounter(String type, long period, boolean flag) {
		return context.schedulePeriodic(keyPath.withType(type), period, flag);
	}
	
	public final StatusedRequest gauge(String type, long interval) {
		return context.scheduleTask(keyPath.withType(type), interval);
	}
	
	protected final ThrottleControl makeCounter(String part, long interval) {
		return counter(part, interval);
	}
	
	protected final StatusedRequest makeGauge(String part, long interval) {
		return gauge(part, interval);
	}
	
 	/**
 	 * The total is set right after creation, so the counter starts from value instead of the
 	 * context's default.
 	 */
 	protected final ThrottleControl counterWithValue(long value, String type, long interval) {
		final ThrottleControl c = counter(type, interval);
		c.setTotal(value);
		return c;
	}
	
	public final void post(Runnable a) {
		context.addRunnable(a);
	}
	
	public final CompoundName subscribeByName(String type, Resource s) {
		return subscribe(keyPath.withType(type), s);
	}
	
	/**
	 * Subscribes the resource under the given name and registers the
	 * returned runnable as a cleanup task.
	 * @return the name of the resource
	 */
	public final CompoundName subscribe(CompoundName key, Resource resource) {
		Runnable scope = context.getComponent().getContextServiceLazy().subscribe(key, resource);
		context.addCleanup(scope);
		return key;
	}

}
