/*
 * Exposes the SyncTSComponent an object runs on through one getter.
 */
package prirono.syncexec2;

public interface ComponentHolder {

    SyncTSComponent getComponent();

}
