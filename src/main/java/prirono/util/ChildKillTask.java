package prirono.util;

import prirono.Log;
import prirono.platform2.Platform;

/** 
 * A class which is responsible for cleaning up if the process does not die in time.
 */
public class ChildKillTask implements Runnable {
    final ChildProcess cp;

    /**
     * Runs later as a task to force the child process to end.
     */
    ChildKillTask(ChildProcess cp) {
	this.cp = cp;
    }

    public void run() {
	// The platform prepares before destroy; afterwards a follow-up task is scheduled on the timer.
	Platform.getInstance().prepareKill();
	Log.log("We will kill child process " + ChildProcess.getProcess(cp) + " because it did not die after a timeout of " + ChildProcess.getStartTime(cp), 138, "pchild");
	ChildProcess.getProcess(cp).destroy();
	cp.timer.schedule((long) ChildProcess.getExitCode(cp), ChildProcess.getKillTask(cp));
    }
}
