/*
 * Keeps a lock-guarded, insertion-ordered set of live component handles next to a counter
 * registry.
 */
package prirono;

import prirono.collections.util.InsertionOrderSet;

public final class ContextAuditor {
	void addContext(ComponentHandle handle) {
	    synchronized(lock) {
		// add returns false for a handle that is already present, so registering the same handle
		// twice fails the assertion.
		Assert.check(contexts.add(handle), "prirono.auditor2.ContextAuditor.java(ContextAuditor.java:46)");
	    }
	}
	void removeContext(ComponentHandle handle) {
	    synchronized(lock) {
		// Removing a handle that was never added, or removing it twice, fails this assertion.
		Assert.check(contexts.remove(handle), "prirono.auditor2.ContextAuditor.java(ContextAuditor.java:53)");
	    }
	}

    public final CounterRegistry registry = new CounterRegistry();
    private final Waitable lock = Waitable.create(this);
    private final InsertionOrderSet contexts = new InsertionOrderSet();
}
