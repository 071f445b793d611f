/*
 * A timed operation that, on start, adds a SourceConnector child built from its close handler and
 * a rate limiter on the settings clock. startTimer creates a TimeServerGetter lazily, starts it,
 * adds it as a child and gives it a ReconnectTask2 carrying a timestamp pair. The static accessors
 * let other package classes reach the private state and methods.
 */
package prirono;

import prirono.collections.util.HashMap;
import prirono.syncexec2.ChildCompletable;
import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.TimedOperation;
import prirono.util.ExpSequence;
import prirono.util.Handle;
import prirono.util.WriteRetryTimer;

public final class TimeGetterComponent extends TimedOperation {
   TimeGetterComponent(OctoTimeClient s, SyncTSComponent c) {
      super(c);
      this.lookup = new HashMap();
      this.tickTask = new PollTask(this);
      this.settings = s;
      this.clockSource = new CloseHandler(this, c);
   }

   private static Handle createRateLimiter(Clock clo) {
      // The rate limiter uses an exponential sequence from 5000 to 3600000 with factor 2.5, over
      // the number of steps stepsFor derives for that range.
      return WriteRetryTimer.create(ExpSequence.createSequence(5000, 3600000, ExpSequence.stepsFor(5000, 3600000, 2.5D), 0), 1L, true).create(clo);
   }

   @Override
   protected void doStart() {
      SourceConnector connector = new SourceConnector(this.clockSource, createRateLimiter(this.settings.clock), "TimeGetter", 1);
      this.addChild(connector);
   }

   private void startTimer() {
      // Does nothing while a timer is set; assignTimer can replace or clear the timer.
      if(this.timer == null) {
         TimerService examiner = this.component.getSocketSystem().getTimer();
         // Without a timer service the pair is LongPair2.NONE; otherwise the service is cast to
         // ProxyExaminer3 and its next stamp is taken.
         LongPair2 pair = examiner != null ? ((ProxyExaminer3) examiner).nextStamp() : LongPair2.NONE;
         this.timer = new TimeServerGetter(this, this.component);
         this.timer.start();
         this.addChild(this.timer);
         this.timer.addRunnable(new ReconnectTask2(this, pair));
      }
   }

   private int getMaxConnections() {
      return this.settings.millisUntilPredictorExpires();
   }

   static int maxConnectionsOf(TimeGetterComponent t) {
      return t.getMaxConnections();
   }

   static void callSchedule(TimeGetterComponent t, long delay, Runnable task) {
      t.scheduleRunnable(delay, task);
   }

   static void runStartTimer(TimeGetterComponent t) {
      t.startTimer();
   }

   static TimeServerGetter timerOf(TimeGetterComponent t) {
      return t.timer;
   }

   static OctoTimeClient settingsOf(TimeGetterComponent t) {
      return t.settings;
   }

   static boolean callAddChild(TimeGetterComponent t, ChildCompletable child) {
      return t.addChild(child);
   }

   static void assignTimer(TimeGetterComponent t, TimeServerGetter timer) {
      t.timer = timer;
   }

   static Runnable tickTaskOf(TimeGetterComponent t) {
      return t.tickTask;
   }

   final AbstractSyncState clockSource;
   final HashMap lookup;
   private final OctoTimeClient settings;
   private final Runnable tickTask;
   private TimeServerGetter timer;
}
