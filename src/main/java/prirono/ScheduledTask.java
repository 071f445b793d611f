package prirono;

import prirono.syncexec2.SyncTSComponent;

/**
 * Adds no behaviour of its own; it passes the component and position to ComponentBinding.
 */
public abstract class ScheduledTask extends ComponentBinding {
	public ScheduledTask(SyncTSComponent component, int position) {
		super(component, position);
	}
}
