/*
 * Gives access to a component, with start and stopShaping operations.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;

public interface Lifecycle
{
    SyncTSComponent getComponent();
    void start();
    void stopShaping();
}
