/*
 * Runs a TcpSelector's select loop on its own thread. Each pass takes any pending task queue under
 * the selectThread lock and resets the poll structure, then selects and hands the taken tasks to
 * the component. It then schedules the owner to process the ready keys and waits on its
 * completions before selecting again. A failed select, or 1000 empty selects in a row, rebuilds
 * the poll structure through restartSelector, which reattaches every registered connection. Five
 * consecutive select failures, or a failed rebuild, mark the selector as failed. On exit, the poll
 * structure is closed and a CleanupTask receives the exit code, plus all connections when the exit
 * was fatal.
 */
package prirono;

import java.io.IOException;

import prirono.collections.util.IIterator;
import prirono.syncexec2.CompletionResult;
import prirono.syncexec2.RunnableQueue;
import prirono.syncexec2.StandardResults;

/**
 * Runs the selector loop of a TcpSelector in its own thread.
 *
 */
final public class TcpSelectThread extends OctoThread {
	
	/**
	 * Closes the current selector, opens a new one and reattaches all connections to it.
	 */
	private boolean restartSelector() {
		// The old structure is closed and detached, and the wake task cleared, under the lock
		// before a new one is opened outside it. If opening fails, the owner is left with no ready
		// task and false is returned.
		PollStruct newSelector;
		synchronized (owner.selectThread) {
			if (TcpSelector.getReadyTask(owner) != null) {
				TcpSelector.getReadyTask(owner).close();
				TcpSelector.setReadyTask(owner, null);
			}
			TcpSelector.setWakeTask(owner, null);
		}
		try {
			newSelector = (PollStruct) owner.network.openSelector();
		} catch (IOException e) {
			Log.log(e, "Could not create new selector!", 5, "TcpSel");
			return false;
		}
		newSelector.attach(owner.getComponent());
		// The structure is installed and the connections reattached in one locked block, so every
		// key in selectionKeys is registered with the new structure before the lock is released.
		synchronized (owner.selectThread) {
			TcpSelector.setReadyTask(owner, newSelector);
			IIterator keys = owner.selectionKeys.keyIterator();
			while (keys.hasNext()) {
				((AbstractConnection)keys.next()).reattach();
			}
		}
		owner.getComponent().execute(new ConditionalCompletion(this,newSelector));
		return true;
	}
	
	TcpSelectThread(TcpSelector target) {
		super(target.getComponent().name+":select");
		owner = target;
	}
	
	static TcpSelector ownerOf(TcpSelectThread thread) {
		return thread.owner;
	}
	
	/**
	 * Selects until the owner stops running; the selector is recreated after failures and
	 * when it keeps returning no keys.
	 */
	@Override
	final public void runTask() {
		Log.log("Select thread started for factory "+owner.network,15,"TcpSel");
		// Stays INCOMPLETE unless set. The finally block compares it with the fatal error to
		// decide whether every connection is handed over as failed.
		CompletionResult code = StandardResults.INCOMPLETE;
		int spinningCounter = 0;
		int errorCount = 0;
		try {
			if (!restartSelector()) {
				owner.selectorFailed = true;
				code = TcpSelector.getFatalError();
				return;
			}
			doLoop : while (owner.isRunning()) {
				RunnableQueue next;
				synchronized (owner.selectThread) {
					next = owner.pendingTasks;
					if (next != null) {
						// The reset is done only when tasks are pending. The queue is taken and
						// cleared under the lock.
						TcpSelector.getReadyTask(owner).reset();
						owner.pendingTasks=null;
					}
				}
				try {
					owner.pendingKeys = TcpSelector.getReadyTask(owner).select();
					errorCount=0;
				} catch (IOException e) {
					if (!owner.isRunning()) break doLoop;
			    	Log.log(e,"Select failed for "+TcpSelector.getReadyTask(owner)+": ",138,"TcpSel");
					if (next != null) owner.getComponent().scheduleFromAnyThread(next);
					errorCount++;
					// Example: a select that succeeds sets errorCount back to 0. Failures one to
					// four each try a restart and loop again; the fifth in a row gives up.
					if (errorCount >= 5) {
						Log.log((errorCount) + " consecutive selector failures. Give up!",10, "TcpSel");
						owner.selectorFailed = true;
						code = TcpSelector.getFatalError();
						return;
					} else if (restartSelector()) {
						continue doLoop;
					} else {
						owner.selectorFailed = true;
						code = TcpSelector.getFatalError();
						return;
					}
				}
				if (next != null) owner.getComponent().scheduleFromAnyThread(next);
				if (owner.pendingKeys.size()==0) {
					spinningCounter++;
					// Counts consecutive selects with no ready keys. On the 1000th the structure
					// is rebuilt and counting starts over, and any select with keys resets the
					// count.
					if (spinningCounter ==1000) {
						Log.log("Selector is probably spinning. Recreate it as workaround for jdk bug",10,"TcpSel");
						if (!restartSelector()) {
							owner.selectorFailed = true;
							code = TcpSelector.getFatalError();
							return;
						}
						spinningCounter=0;
					}
					continue doLoop;
				} else {
					spinningCounter=0;
				}
				// If the component refuses the owner, the loop ends as a normal SUCCESS exit.
				// Otherwise the thread blocks until completions are signalled, so ready keys are
				// handled before the next select.
				if(!owner.getComponent().scheduleFromAnyThread(owner)) break doLoop;
				owner.completions.await();
			}
			code = StandardResults.SUCCESS;
			return;
		} finally {
			AbstractConnection[] failed;
			if (code == TcpSelector.getFatalError()) {
				synchronized (owner.selectThread) {
					// The snapshot is taken under the lock, so CleanupTask gets one array holding
					// every connection registered at that moment.
					failed = new AbstractConnection[owner.selectionKeys.size()];
					owner.selectionKeys.keys(failed);
				}
			} else {
				failed = new AbstractConnection[0];
			}
			if (TcpSelector.getReadyTask(owner) != null) TcpSelector.getReadyTask(owner).close();
			owner.getComponent().execute(new CleanupTask(this,failed,code));
			Log.log(owner.toString() + ": select thread exits with status " + owner.describeStatus(),15,"TcpSel");
		}
	}
	
	final private TcpSelector owner;
}
