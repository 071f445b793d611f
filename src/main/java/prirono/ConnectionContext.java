/*
 * Gives a connection access to its component, binder and configuration node.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;

public interface ConnectionContext
{
	SyncTSComponent getComponent();

	Binder getBinder();

	ConfigNode getConfigNode();
}
