/*
 * Builds a ShutdownComponent bound to the SyncTSComponent it is given.
 */
package prirono.syncexec2;

public interface OperationFactory {

	ShutdownComponent createOperation(SyncTSComponent component);

}
