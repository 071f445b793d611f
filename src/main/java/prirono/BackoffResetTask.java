/*
 * Runnable that clears the backoff timeout and the failure count of each backoff kept by the
 * scheduler.
 */
package prirono;

/*
    Resets all backoff timeouts after a period of success.
*/
public class BackoffResetTask implements Runnable {
	final ProxyExaminationScheduler pool;
	BackoffResetTask(ProxyExaminationScheduler pool) {
		this.pool = pool;
	}
	public void run() {
        	Log.log("We have success for some time; so now we reset all backoff timeouts", 15, "pxy.back");
		// The loop is bounded by the counters array, so the backoffs array must be at least as
		// long.
		for (int i=0 ; i<ProxyExaminationScheduler.getCounters(pool).length; i++) {
			ProxyExaminationScheduler.getBackoffs(pool)[i].resetTimeout();
			ProxyExaminationScheduler.getBackoffs(pool)[i].resetFailures();
		} 
	} 
}
