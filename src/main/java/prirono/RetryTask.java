/*
 * Applies the next tracked policy entry to the owning scheduler unless it matches the current
 * policy or has expired. Otherwise it sets the target, logs, resets currentPolicy to (0,
 * entry.time) and reapplies with the shared tracker.
 */
package prirono;

public class RetryTask implements Runnable {
  final ProxyExaminationScheduler owner;

  RetryTask(ProxyExaminationScheduler that) {
    this.owner = that;
  }

  public void run() {
    PolicyEntry entry = (PolicyEntry) ProxyExaminationScheduler.getTracker(owner).takeNext();

    if (entry.target.equals(ProxyExaminationScheduler.getPolicy(owner)) || entry.expired) {
      return;
    }

    ProxyExaminationScheduler.setPolicy(owner, entry.target);
    Log.log("Tells background systems to retry their operations", 15, "pxy.back");
    owner.currentPolicy = new LongPair2(0L, entry.time);
    ProxyExaminationScheduler.applyPolicy(owner, owner.sharedTracker);
  }
}
