/*
 * Reloads the proxy servers from the settings, deactivates the first two proxy state machines and
 * resets the timer. Only if the current proxy state has no found entry does it request a new
 * examination.
 */
package prirono;

public class ProxyExamRequestTask implements Runnable {
    final ProxyExaminationScheduler scheduler;

    ProxyExamRequestTask(ProxyExaminationScheduler pes) {
        this.scheduler = pes;
    }

    public void run() {
        // Try new proxy servers
    	ProxyExaminationScheduler.setProxyServers( this.scheduler, this.scheduler.settings.getProxyServers() );

		// Deactivate the state machines
		for ( int i = 0; i < 2; i++ ) {
			// Assumes the state machine array holds at least two entries.
			ProxyExaminationScheduler.getProxyStateMachines( this.scheduler )[ i ].deactivate();
		}
		ProxyExaminationScheduler.resetTimer( this.scheduler );
		// Find out if we don't have an entry
		if ( !( ProxyExaminationScheduler.getProxyState( this.scheduler )
                .current().found ) ) {
			Log.log( "Requests a proxy examination due to timeout.", 15, "pxy.back" );
            ProxyExaminationScheduler.requestExamination( this.scheduler );
		}
    }
}
