/*
 * Runs one balancing pass, passing the balancer's isOpenAllowed result at run time.
 */
package prirono;

public class DeliverTask implements Runnable {
    final ConnectionBalancer balancer;

    DeliverTask(ConnectionBalancer balancer) {
        this.balancer = balancer;
    }

    @Override
    public void run() {
        balancer.tryBalance(ConnectionBalancer.isOpenAllowed(balancer));
    }
}
