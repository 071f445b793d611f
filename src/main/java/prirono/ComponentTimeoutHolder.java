package prirono;

import prirono.syncexec2.SyncTSComponent;

/**
 * Ties a marker object to a timed component.
 */
public final class ComponentTimeoutHolder extends TimedComponent {

	/**
	 * Held only so this holder keeps a reference to the marker.
	 */
	private MarkerInterface marker;

	public ComponentTimeoutHolder( SyncTSComponent syncTSComponent,
			MarkerInterface netLoggerAgent ) {
		// Runs with a 1000 timeout on the given component.
		super( syncTSComponent, 1000 );
		marker = netLoggerAgent;
	}
}
