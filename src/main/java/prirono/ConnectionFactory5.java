/*
 * Creates a proxy lookup for a host address within a component.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;

public interface ConnectionFactory5 {

    public ProxyLookup createConnection(SyncTSComponent cl,
            final String hostAddress,
            final Runnable obsPoint);

}
