/*
 * Runnable that ends a ChildProcess: unless the owner is already stopping it calls
 * ChildProcess.checkAlive, then logs the process's exit value, destroys the process and closes the
 * owner.
 */
package prirono.util;

import prirono.Log;

public  class ChildShutdownTask implements Runnable {
    
    ChildShutdownTask(ChildProcess _owner) {
        m_owner = _owner;
    }

    public void run() {
        if (! m_owner.isStopping()) ChildProcess.checkAlive(m_owner, 40029);

        Log.log("Shutsdown and completes because child process " + ChildProcess.getProcess(m_owner) + " terminated with exit value " + ChildProcess.getProcess(m_owner).exitValue() , 15, "pchild");
        ChildProcess.getProcess(m_owner).destroy();
        m_owner.close();
    }

    final ChildProcess m_owner;

}
