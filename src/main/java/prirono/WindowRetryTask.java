package prirono;

/**
 * On the passive side of a split socket, sends a window grant again when the window of the route
 * has not changed since it was broadcast five seconds earlier.
 */
public class WindowRetryTask implements Runnable {

    final SplitBalancer balancer;
    private final RouteAttempt attempt;
    private final int window;

    WindowRetryTask(SplitBalancer balancer, RouteAttempt attempt, int window) {
        this.balancer = balancer;
        this.attempt = attempt;
        this.window = window;
    }

    public void run() {
        if (this.balancer.isShutdown() || this.attempt.window != this.window) {
            return;
        }
        Log.log("No new connection via " + this.attempt + "; sending window " + this.window + " again", 15, "split3");
        SplitBalancer.broadcastWindow(this.balancer, this.window, this.attempt.route.index);
    }
}
