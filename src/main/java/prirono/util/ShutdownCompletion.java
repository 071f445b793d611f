package prirono.util;

import prirono.Log;

/** 
 * A class which is responsible for cleaning up if the killTask does not work.
 */
public class ShutdownCompletion implements Runnable {
    final ChildProcess cp;

    /**
     * Runs later as a task to close the child process record.
     */
    ShutdownCompletion(ChildProcess cp) {
	this.cp = cp;
    }

    public void run() {
	// The message and arguments are logged as they stand before close.
	Log.log("We will complete our shutdown because child process " + ChildProcess.getProcess(cp) + " did not seem to die after kill within " + ChildProcess.getExitCode(cp), 138, "pchild");
	cp.close();
    }
}
