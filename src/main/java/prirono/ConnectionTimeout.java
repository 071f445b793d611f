/*
 * Timer task that first removes itself from the balancer's timers. It then closes the attempt's
 * task only if the attempt counter still equals the value captured when the timer was made.
 */
package prirono;

public class ConnectionTimeout implements Runnable {
	final SplitBalancer balancer;
    private final RouteAttempt attempt;
    private final int attemptCount;

    ConnectionTimeout(SplitBalancer balancer, RouteAttempt attempt, int attemptCount) {
    this.balancer = balancer;
    this.attempt = attempt;
    this.attemptCount = attemptCount;
    }

    @Override
    public void run() {
     SplitBalancer.clearTimer(balancer, this);
     // With 3 captured and attempts still at 3, the task is closed; if the counter has moved to 4,
     // nothing happens.
     if (attempt.attempts==attemptCount) {
	 Log.log("Last connection for "+(balancer.owner)+" is still "+
		 attempt.attempts+" after 5 seconds; must have failed", 12,
		 "split3");
	 attempt.task.close();
		 }

     }

}
