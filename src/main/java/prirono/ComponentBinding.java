/*
 * Pairs a SyncTSComponent with an integer id and holds a shutdown callback that can be set only
 * once.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;

public abstract class ComponentBinding {
	public final SyncTSComponent component;
	public final int id;
	protected prirono.syncexec2.ShutdownTarget callback;

	/**
	 * The first non-null target is kept and later calls leave it unchanged; returns this so calls
	 * can be chained.
	 */
	public final ComponentBinding bindCallback(final prirono.syncexec2.ShutdownTarget target) {
		if (this.callback == null) {
			this.callback = target;
		}
		return this;
	}

	public ComponentBinding(final SyncTSComponent component, final int id) {
		this.component = component;
		this.id = id;
	}
}
