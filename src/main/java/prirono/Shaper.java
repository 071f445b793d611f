/*
 * Creates a ComponentSupplier for a component and server entry.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;

public abstract interface Shaper
{
	public abstract ComponentSupplier create(SyncTSComponent paramSyncTSComponent,
			ServerEntry paramServerEntry);
}
