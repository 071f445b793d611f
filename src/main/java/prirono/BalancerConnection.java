/*
 * Tracks the work items sent over one connection of a Balancer, timing each one from send to
 * completion and feeding those timings into an AbstractTimeScaler that sets the connection's
 * deadlines. tryActivate must succeed first: it takes the scaler, records the start time and
 * registers with the owner, and every later offset is the difference of component.now() from that
 * start. addWork appends slots to a singly linked queue, and finishWork removes them; together
 * they keep pendingCount and pendingCost in step. checkPending, run through the shared checkTask,
 * resends overdue items, ends idle or very late connections and schedules its next run. onStop
 * hands unfinished work back to the owner and deregisters.
 */
package prirono;

import prirono.syncexec2.CompletionResult;
import prirono.syncexec2.ErrorCodes;
import prirono.syncexec2.Reasons;
import prirono.syncexec2.TimedOperation;

public abstract class BalancerConnection extends TimedOperation {
  public final RetryContext connection;
  public NamedEntry activeTask = null;

  final Balancer owner;
  boolean inserted;
  int completedCount;
  /**
   * Null until tryActivate succeeds; onStop uses null to tell a connection that was never
   * activated.
   */
  AbstractTimeScaler balance;
  private long startNanos;

  /**
   * headWork is the oldest pending slot, each slot's previous field points to the next newer one,
   * and tailWork is the newest; cursor walks this chain through advanceCursor.
   */
  private SequenceSlot headWork;
  private SequenceSlot tailWork;
  private SequenceSlot cursor;
  /**
   * pendingCost is the sum of the length of queued slots and pendingCount their number; after
   * onStop drains the queue, both must be zero.
   */
  private int pendingCost = 0;
  private int pendingCount = 0;

  /**
   * Highest offset passed to updateWatermark; it only grows and is the base of the resend
   * deadlines in checkPending.
   */
  int maxTime;

  int inactivityDeadline;
  private ConnectionStats metrics;

  /**
   * checkDeadline stops scheduling while pendingCost exceeds this; it starts at 1 + rank / 2 and
   * grows on each successful completion.
   */
  int costLimit;
  /**
   * Raised when an item is added at a different offset from the newest slot's start, and reset to
   * 0 when it is added at the same offset.
   */
  int missCount = 8;

  /**
   * Ring of the last 20 baseValue readings and item costs used by sampleRtt; sampleIndex starts at
   * -10, so nine samples are ignored and the tenth seeds the whole ring.
   */
  private final int[] recentTimes = new int[20];
  private final int[] recentWeights = new int[20];
  private int sampleIndex = -10;

  int strikes;
  int waitDelay;
  private int nextDeadline;

  /**
   * One Runnable serves every scheduled check, so onStop can cancel all of them with a single
   * call.
   */
  private final Runnable checkTask = new ReplyTask(this);

  public BalancerConnection(RetryContext connection) {
    super(connection.owner.getComponent());
    this.owner = connection.owner;
    this.connection = connection;
  }

  protected final void initMetrics(StatsRegistry mem3) {
    if (this.metrics == null)
      this.metrics = new ConnectionStats(mem3);
  }

  public final AbstractTimeScaler takeStats() {
    // A refused activation fails with 40125; if the connection is no longer alive, tryActivate
    // returns true and balance may still be null.
    if (!tryActivate())
        failWithStatus(40125);
    return this.balance;
  }

  public final boolean tryActivate() {
    // Activating twice is an assertion failure.
    if (this.balance != null)
      Assert.check(false, "prirono.balancer.BalancerConnection.java(BalancerConnection.java:96)");
    // A connection that is not alive reports onStateChanged(true) and counts as handled, without
    // taking a scaler.
    if (!isAlive()) {
      this.connection.onStateChanged(true);
      return true;
    }
    if (this.owner.isAlive() && this.connection.accepts(this)) {
      this.costLimit = (1 + this.owner.rank / 2);
      setStatusCode(10000);
      this.balance = this.connection.takeSelection();
      this.startNanos=  component.now();
      this.owner.addConnection(this);
      // The first inactivity check is measured from offset 0, the moment just recorded.
      scheduleInactivityCheck(0);
      return true;
    }
    Log.log(this + " is not needed right now; don't insert it", 15, this.owner.name);
    return false;
  }

  public final void scheduleShutdown() {
    if (isRunning()) {
      setStatusCode(10006);
      // Status 10006 keeps isOpenForWork true while waitDelay is pushed far out; resume returns to
      // 10000 and asks the owner to flush.
      this.waitDelay = 3600000;
    }
  }

  public final void resume() {
    if (status == 10006) {
      setStatusCode(10000);
      this.owner.scheduleFlush();
    }
  }

  public final void stopIfIdle() {
    if (isAlive()) {
      this.owner.activeConnections = null;
      // With nothing queued the connection fails at once with 40120; otherwise status 10002 lets
      // completeItem end it after the last item.
      if (this.tailWork == null)
        failWithStatus(40120);
      else {
        setStatusCode(10002);
      }
      this.waitDelay = 3600000;
    }
  }

  public final void complete(BlockBase item) {
  	this.completeItem(item, item.cost(), true);
  }

  public final void completeItem(BlockBase item, int drop, boolean useVal) {
    SequenceSlot slot = item.slotFor(this);
    if (slot == null) {
      Log.log("Attempt to complete non-pending " + item + " on " + this, 5, this.owner.name);
      return;
    }
    int offset = elapsedMillis();
    updateWatermark(offset);
    if (useVal) {
      // costLimit grows by twice the completed cost and stops growing at 2^30; for example, a
      // limit of 10, a cost of 3 and pendingCost 4 give max(4, 16) = 16.
      if (this.costLimit < 1073741824) {
        this.costLimit = Math.max(this.pendingCost, this.costLimit + drop * 2);
      }
      if (this.completedCount == 0) {
        this.connection.onTargetAttached(this);
      }
      this.completedCount += 1;
      this.owner.markDone(item, drop);
    } else {
      this.owner.reschedule(item);
    }

    // The slot is removed before the checks below, so tailWork and pendingCount already exclude
    // this item.
    finishWork(item, slot);
    if ((status == 10002) && (this.tailWork == null)) {
      Log.log(this + " has completed its last work item and will shut down", 15, this.owner.name);
      component.post(statusRunnable(40120));
    } else {
      this.balance.addObservation(slot.startOffset, drop, offset);
      sampleRtt(drop);

      this.connection.selection = null;
      if (this.pendingCount == 0) {
        // With nothing pending, the scaler jumps to now and the idle timer restarts; otherwise the
        // remaining items are checked for overdue replies.
        this.balance.skipTo(offset);
        scheduleInactivityCheck(offset);
      } else {
        advanceCursor();
        checkPending(offset);
      }
      this.owner.scheduleFlush();
    }
    if (this.metrics != null) {
      this.metrics.bandwidthEst.set(this.balance.totalDuration());
      this.metrics.latencyEst.set(this.balance.baseValue);
      this.metrics.noiseEst.set(this.balance.stepValue);
      this.metrics.runLength.set(this.balance.counter);
      this.metrics.doneBytes.add(drop);
      updateMetrics();
    }
  }

  protected abstract void onItem(BlockBase item);

  protected int defaultTimeout() {
    return 20000;
  }

  @Override
  protected final void beforeRun() {  }

  protected final boolean shouldShutdown() {
    if (isFinished())
      return true;
    int irrelevant = 0;
    for (SequenceSlot slot = this.headWork; slot != null; slot = slot.previous) {
      BlockBase b = slot.createNext();
      // Resolved items are skipped; a single live item that is not abandoned keeps the connection.
      // An empty queue, or one holding only resolved items, returns false.
      if (b.isResolved())
        continue;
      if (!b.abandoned)
        return false;
      irrelevant++;
    }
    if (irrelevant > 0) {
      Log.log(this + " shuts down because none of the " + irrelevant + " pending items are relevant", 15, this.owner.name);
      finish(LOST_INTEREST_REASON);
      return true;
    }
    return false;
  }

  @Override
  protected void onStop() {
    component.cancel(this.checkTask);
    if (this.balance != null) {
      if (this.pendingCount != 0) {
        onSample(this.pendingCount, this.pendingCost);
        if (this.completedCount == 0)
          this.connection.onStateChanged(false);
        Log.log(this + " shuts down (" + statusText() + ") with " + this.pendingCount + " pending items after " + this.completedCount + " items done", 15, this.owner.name);
      }

      // Slots already marked final were rescheduled by checkPending when they timed out; only the
      // others get another retry here.
      while (this.headWork != null) {
        SequenceSlot slot = this.headWork;
        BlockBase item = slot.createNext();
        if (!slot.isFinal) {
          item.retries += 1;
          this.owner.reschedule(item);
        }
        finishWork(item, slot);
      }

      if (this.pendingCount != 0)
        Assert.check(false, "pendingCount is " + this.pendingCount);
      if (this.pendingCost != 0) {
        Assert.check(false, "pendingCost is " + this.pendingCost);
      }
      this.owner.removeConnection(this);
    } else {
      if (this.pendingCount != 0) {
        Assert.verify(false, "prirono.balancer.BalancerConnection.java(BalancerConnection.java:938)");
      }
      if (this.pendingCost != 0) {
        Assert.verify(false, "prirono.balancer.BalancerConnection.java(BalancerConnection.java:939)");
      }
      if (this.headWork != null) {
        Assert.verify(false, "prirono.balancer.BalancerConnection.java(BalancerConnection.java:940)");
      }
    }
    super.onStop();
  }

  protected final void onSample(int count, int drop) {  }

  private void updateMetrics() {
    this.metrics.pendingBytes.set(this.pendingCost);
    if (this.pendingCount < 0 ) {
      Assert.check(false, "prirono.balancer.BalancerConnection.java(BalancerConnection.java:453)");
    }
    // During status 10002 the count is published as -1 - pendingCount, so 3 pending shows as -4
    // and even 0 shows as -1.
    if (status == 10002)
      this.metrics.pendingItems.set(-1 - this.pendingCount);
    else this.metrics.pendingItems.set(this.pendingCount);
    this.metrics.singlets.set(this.missCount);
  }

  private void sampleRtt(int itBytes) {
    int base = this.balance.baseValue;
    // Warm-up: nothing is measured until the tenth call, which fills the ring with the current
    // baseValue.
    if (this.sampleIndex < 0) {
      this.sampleIndex += 1;if (this.sampleIndex != 0) return;
      for (int i = 0; i < this.recentTimes.length; i++)
        this.recentTimes[i] = base; return;
    }
    // liveDur is how far baseValue moved since this ring slot was written 20 samples ago; the
    // index runs downward and wraps from 0 to 19.
    int liveDur = base - this.recentTimes[this.sampleIndex];
    this.recentTimes[this.sampleIndex] = base;
    this.recentWeights[this.sampleIndex] = itBytes;
    this.sampleIndex -= 1;
    if (this.sampleIndex < 0)
      this.sampleIndex = (this.recentTimes.length - 1);
    if (liveDur < 100) return;
    int weight = 0;
    for (int i = 0; i < this.recentWeights.length; i++)
      weight += this.recentWeights[i];
    // Example: liveDur 100 over a summed cost of 1,000,000,000 gives rtt of about 429.5, and the
    // scale numerator rises by 644.
    double rtt = 4294967296.0D * liveDur / weight;
    if (rtt <= 1.0D)
      return;
    int preferred = this.balance.scaleNumerator + (int)(3.0D * rtt / 2.0D);
    // Rejects a sum that wrapped below the current numerator or that lies within 100 of
    // Integer.MAX_VALUE.
    if ((preferred <= this.balance.scaleNumerator) || (preferred >= 2147483547))
      return;
    this.balance.setScale(preferred);
  }

  final void checkDeadline() {
    if (!isRunning()) {
      resetDeadline();
      return;
    }
    advanceCursor();
    if (this.pendingCost > this.costLimit) {
      resetDeadline();
      return;
    }
    int offset = elapsedMillis();
    int end;
    int slackEnd;
    // With an empty queue the scaler's own offsets stand in for the newest slot's end and
    // position.
    if (this.tailWork == null) {
    	end = this.balance.currentOffset();
    	slackEnd = this.balance.offsetValue;
    }
    else {
      end = this.tailWork.endPosition();
      slackEnd = this.tailWork.position;
    }
    if (this.metrics != null) {
    	this.metrics.runLengthT.set(offset - slackEnd);
    }
    // Once the oldest item is past its end plus baseValue and stepValue, no send deadline is kept.
    if ((this.headWork != null) && (offset > this.headWork.endPosition() + this.balance.baseValue + this.balance.stepValue)) {
      resetDeadline();
      return;
    }
    int slack;
    // Slack applies only within 10000 of slackEnd. Example: end 1200, offset 1000, slack 150 gives
    // 200 remaining, waitDelay 50 and nextDeadline 200 + baseValue + stepValue.
    if (offset - slackEnd < 10000) {
    	slack = Math.min(500, 2 * this.balance.stepValue + this.balance.scaled(this.owner.rank));
    }
    else {
    	end += 50;
    	slack = 0;
    }
    end = Math.max(0, end - offset);
    this.waitDelay = (end - slack);
    this.nextDeadline = (end + this.balance.baseValue + 1 * this.balance.stepValue);
    if (this.balance.needsSamples(this.pendingCount))
      this.strikes += 1;
    else
      this.strikes = 0;
  }

  private void resetDeadline() {
    this.strikes = 0;
    this.nextDeadline = 3600000;
    this.waitDelay = 3600000;
  }

  private void advanceCursor() {
    // Moves the cursor one slot newer, linking that slot after the old cursor; at the newest slot,
    // or with no cursor, it restarts at headWork with nothing before it.
    if (this.cursor != null) {
      SequenceSlot c = this.cursor.previous;
      if (c != null) {
        c.linkAfter(this.cursor);
        this.cursor = c;
        return;
      }

    }

    this.cursor = this.headWork;
    if (this.cursor != null) {
      this.cursor.linkAfter(null);
    }
  }

  final int projectedDeadline(int size) {
    return this.nextDeadline + this.balance.scaled(size);
  }

  final int extendDeadline(int itBytes) {
    // The amount added is returned so that addWork can extend waitDelay by the same amount.
    int rv = this.balance.scaled(itBytes) + 1;
    this.nextDeadline += rv;
    return rv;
  }

  private int elapsedMillis() {
    return (int)(component.now() - this.startNanos);
  }

  private static final CompletionResult INACTIVE_REASON = Reasons.reasonWithText(40125, "inactive connection");
  private static final CompletionResult LOST_INTEREST_REASON = Reasons.reasonWithText(40125, "All pending items lost interest");

  /**
   * The slot must be unlinked (previous null) before it becomes the new tail.
   */
  private void appendWork(SequenceSlot item) { if (item.previous != null)
      Assert.verify(false, "prirono.balancer.BalancerConnection.java(BalancerConnection.java:661)");
    if (this.tailWork == null) {
      this.tailWork = item;
      this.headWork = item;
    }
    else {
      this.tailWork.previous = item;
      this.tailWork = item;
    }
  }

  private void removeWork(SequenceSlot item) {
    SequenceSlot prior;
    // The chain only links toward newer slots, so the predecessor is found by scanning from
    // headWork; when the tail is removed, that predecessor (null if the queue is now empty)
    // becomes the tail.
    if (this.headWork != item) {
      prior = this.headWork;
      while (prior != null) {
        if (prior.previous == item) {
          prior.previous = item.previous;
          break;
        }
        prior = prior.previous;
        continue;
      }
      if (prior == null)
        Assert.check(false, "prirono.balancer.BalancerConnection.java(BalancerConnection.java:684)");
    } else {
      this.headWork = item.previous;
      prior = null;
    }item.previous = null;
    if (this.tailWork == item)
      this.tailWork = prior;
  }

  final void touch(long now) {
    // A time before the start would give a negative offset, so it is ignored.
    if (now > this.startNanos)
      updateWatermark((int)(now - this.startNanos));
  }

  final void addWork(BlockBase item, boolean pileup) {
    int drop = item.cost();

    this.inserted = true;
    this.waitDelay += extendDeadline(drop);
    this.strikes = 0;
    int offset = elapsedMillis();

    // A check is needed only when the queue was empty or its newest slot was already resent,
    // because no deadline for a waiting item is then pending.
    int created = ((this.tailWork == null) || (this.tailWork.isFinal)) ? 1 : 0;
    if (this.tailWork == null) {
      // For the first item, the watermark is pushed out by one expected round trip, which delays
      // its resend baseline in checkPending.
      updateWatermark(offset + this.balance.baseValue + this.balance.stepValue);
    }
    if ((this.tailWork == null) || (this.tailWork.startOffset != offset))
      this.missCount += 1;
    else this.missCount = 0;
    advanceCursor();
    advanceCursor();
    // An unowned slot cached on the item is reused; otherwise a new InsertedNode is made.
    SequenceSlot slot = item.slotFor(null);
    if (slot == null) {
      slot = new InsertedNode(item);
    }
    slot.length = drop;
    slot.startOffset = offset;
    slot.owner = this;
    slot.isFinal = false;
    slot.linkAfter(this.tailWork);
    appendWork(slot);
    this.pendingCost += drop;
    this.pendingCount += 1;
    if (this.metrics != null) {
      updateMetrics();
    }
    // Paired with the decrement in finishWork; checkPending asserts the count stays positive while
    // the item is queued.
    item.refCount += 1;
    if (pileup) {
      onItem(item);
    }

    if (created != 0)
      checkPending(offset);
  }

  private void finishWork(BlockBase item, SequenceSlot slot) {
    // The cursor is moved off the slot before it is unlinked, so it never points at a removed
    // slot.
    if (this.cursor == slot)
      advanceCursor();
    removeWork(slot);
    slot.owner = null;
    this.pendingCost -= slot.length;
    this.pendingCount -= 1;
    item.refCount -= 1;
    this.owner.recycle(item);
  }

  private void scheduleInactivityCheck(int offset) {
    if (isFinished()) return;
    // Example: offset 0, timeout 20000, scaled rank 500, baseValue 300 and capacity 0 give a
    // deadline of 19200.
    this.inactivityDeadline = (offset + (defaultTimeout() - this.balance.scaled(this.owner.rank) - this.balance.baseValue + this.connection.getCapacity()));
    component.scheduleAt(this.startNanos + this.inactivityDeadline, 5000, this.checkTask);
  }

  final void checkIdleShutdown() {
    if ((this.pendingCount == 0) && (isAlive()))
      scheduleInactivityCheck(elapsedMillis());
  }

  private void updateWatermark(int offset) {
    if (this.maxTime < offset)
      this.maxTime = offset;
  }

  private void checkPending(int offset) {
    if (!isAlive())
      return;
    // Idle case: before the deadline it waits; after it, an overloaded owner ends the connection;
    // otherwise, once the scaler needs no samples, it rechecks every 60000 for one more minute and
    // then swaps the scaler.
    if (this.pendingCount == 0) {
      if (offset < this.inactivityDeadline) {
        long deadline = this.startNanos + this.inactivityDeadline;
        component.scheduleAt(deadline, 5000, this.checkTask);
      }
      else if (this.owner.isOverloaded()) {
        Log.log(this + " shuts down due to inactivity", 15, this.owner.name);
        finish(INACTIVE_REASON);
      }
      else if (!this.balance.needsSamples(0)) {
        if (offset < this.inactivityDeadline + 60000) {
          component.schedule(60000L, this.checkTask);
        }
        else {
          releaseBalance();
        }
      }
      return;
    }

    int minDeadline = Integer.MAX_VALUE;
    int itemWindow = Math.max(this.balance.baseValue, this.balance.stepValue);
    // Deadlines accumulate along the queue. Example: maxTime 5000 and itemWindow 400 give 6000,
    // and an item predicted at 200 moves it to 6300.
    int speculativeBaseline = this.maxTime + Math.max(1000, 2 * itemWindow);

    // walk the pending items oldest first, relinking them and resending those overdue
    SequenceSlot later = null;
    for (SequenceSlot slot = this.headWork; slot != null; slot = slot.previous) {
      BlockBase item = slot.createNext();
      if (item.refCount <= 0)
        Assert.check(false, "Strange refcount for " + item);
      slot.linkAfter(later);
      if (this.cursor == later)
        this.cursor = slot;
      later = slot;
      int predictedRtt;
      // The scaler predicts times until owner.tickCounter exceeds half of scaleNumerator; after
      // that, tickCounter is used.
      if (this.owner.tickCounter <= this.balance.scaleNumerator / 2)
        predictedRtt = this.balance.scaled(item.cost());
      else
        predictedRtt = AbstractTimeScaler.scaledLong(this.owner.tickCounter, item.cost());
      speculativeBaseline += (predictedRtt * 3 / 2);

      if (!slot.isFinal) {
        // The first unsent item that is not yet overdue fixes the wake-up time and ends the walk,
        // since later items have later baselines.
        if (offset < speculativeBaseline) {
          minDeadline = Math.min(speculativeBaseline, minDeadline);
          break;
        }

        // An overdue item is marked final and handed back for a retry, but stays queued until a
        // reply comes or the connection stops.
        item.retries += 1;
        slot.isFinal = true;
        if (this.metrics != null) {
        	this.metrics.timeouts.add(1L);
        }
        this.owner.reschedule(item);
      }

      if (slot == this.headWork)
      {
        // The oldest item also has a hard limit; passing it ends the connection with REPLY_TIMEOUT
        // instead of waiting.
        int maxDur = Math.max(slot.endPosition() + Math.max(3000, 3 * itemWindow), this.maxTime + 2 * predictedRtt);
        if (offset >= maxDur)
        {
          Log.log(item + " is very late (>" + (offset - slot.startOffset) + " ms) from " + this + "; we shut down the connection", 12, this.owner.name);
          component.post(statusRunnable(ErrorCodes.REPLY_TIMEOUT));
          return;
        }
        minDeadline = maxDur;
      }
    }

    if (minDeadline != Integer.MAX_VALUE)
      component.scheduleAt(this.startNanos + minDeadline, 100, this.checkTask);
  }

  private void releaseBalance() {
    // Returns the scaler to the connection for a fresh one and restarts the sampleRtt warm-up.
    this.connection.accumulate(this.balance);
    this.balance = this.connection.takeSelection();
    this.sampleIndex = -10;
    this.inserted = false;
  }

  public final boolean isOpenForWork() {
    return (isRunning()) || (status == 10006);
  }

  final boolean canAccept(BlockBase item) {
    // Each item may be queued only once on a given connection.
    return (isOpenForWork()) && (item.slotFor(this) == null);
  }

  @Override
  public abstract String toString();


  /**
   * Give package code access to the private checkPending and elapsedMillis.
   */
  static void checkPendingOf(BalancerConnection connection, int offset) {
    connection.checkPending(offset);
  }

  static int elapsedOf(BalancerConnection connection) {
    return connection.elapsedMillis();
  }
}
