/*
 * Runnable that, unless the owning ChildProcess is closed, logs and schedules the owner's close
 * task on its scheduler, delayed by the value ChildProcess.getStartTime returns.
 */
package prirono.util;

import prirono.Log;

public  class ChildWaitTask implements Runnable {
    
    ChildWaitTask(ChildProcess _owner) {
        m_owner = _owner;
    }



    public void run() {
        if (! ChildProcess.isClosed(m_owner)) {
            Log.log("We will wait for " + ChildProcess.getStartTime(m_owner) + " ms for child process " + ChildProcess.getProcess(m_owner) + " to terminate by itself", 15, "pchild");
            m_owner.scheduler.schedule(ChildProcess.getStartTime(m_owner), ChildProcess.getCloseTask(m_owner));
        }
    }

    final ChildProcess m_owner;

}
