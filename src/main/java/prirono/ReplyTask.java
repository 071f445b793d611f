/*
 * Makes its BalancerConnection check pending work against the connection's elapsed value.
 */
package prirono;

public class ReplyTask implements Runnable {

  final BalancerConnection owner;

  ReplyTask(BalancerConnection connection) {
    owner = connection;
  }

  public void run() {
    BalancerConnection.checkPendingOf(owner, BalancerConnection.elapsedOf(owner));
  }

}
