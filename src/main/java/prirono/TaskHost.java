package prirono;

import prirono.syncexec2.SyncTSComponent;

/**
 * A host that runs tasks for a component.
 */
abstract public interface TaskHost {
	
	/**
	 * @return true if the task was added to the handler
	 */
	boolean post(Runnable task);
	
	SyncTSComponent getComponent();
	
	String getName();
	
	/**
	 * Only adding is declared here; no way to remove a listener is declared.
	 */
	void addListener(Callback callback);
}
