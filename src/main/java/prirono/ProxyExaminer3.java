/*
 * Runs proxy examinations and publishes each outcome as a new ProxyState, swapped under lock
 * together with a counter that serves as proxy time. With a clock, the constructor takes the first
 * id as startTime, onStart schedules updateTask, and finishExamination stores each outcome, logs
 * it, then runs waiters and fires timer listeners. waitUntil and examine let other components wait
 * until the state reaches a given time, resolving at once without a clock, and scheduleCallback
 * hooks a check onto each finish. track ties pending results to this component until they
 * complete.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;

public final class ProxyExaminer3 extends ProxyExamSession implements TimerService, Startable
{
    /**
     * Fired after each finished examination; scheduleCallback adds its IdleCheck tasks here.
     */
    public final prirono.util.ListenerList timer = new prirono.util.ListenerList();
    private ProxyExaminationScheduler examiner;
    /**
     * Proxy time at which the current examination started; finishExamination copies it into
     * startedAt.
     */
    private long startTime = 1L;
    private final prirono.util.Listener waiters = new prirono.util.Listener();
    private ConnectionFactory5 clock;

    public final ComponentFactory2 config;
    private final Waitable lock = Waitable.create(this);
    /**
     * Bumped under lock by nextId and nextStamp; starting at 1, the first id handed out is 2.
     */
    private long counter = 1L;
    private ProxyState state;
    private final Runnable updateTask = new ProxyStarterTask(this);

    public long nextId()
    {
        synchronized (this.lock) {
            return ++this.counter;
        }
    }

    public LongPair2 nextStamp()
    {
        synchronized (this.lock) {
            // The fresh id and the start time are read under one lock, so the pair belongs to a
            // single state.
            return new LongPair2(++this.counter, this.state.startedAt);
        }
    }

    public ProxyState currentState()
    {
        ProxyState result;
        synchronized (this.lock) {
            result = this.state;
        }
        return result;
    }

    public ProxyExaminationScheduler getExaminer()
    {
        return this.examiner;
    }

    public prirono.syncexec2.PendingResult waitUntil(SyncTSComponent source, long barrier)
   	{
        // Without a clock there is nothing to wait for
        if (this.clock == null) return prirono.syncexec2.StatusResult.createDefault(source);
        // Example: with barrier 5, a startedAt of 5 or more returns a default result at once,
        // while a startedAt of 4 builds a pending result with a ResultHandler for 5.
        synchronized (this.lock) {
            // The barrier has already been passed
            if (this.state.startedAt >= barrier) return prirono.syncexec2.StatusResult.createDefault(source);
        }
        prirono.syncexec2.PendingResult action = prirono.syncexec2.ShutdownFromThread.create(
            source, this.component, new ResultHandler(this, barrier));
        return action;
    }

    public prirono.syncexec2.ChildCompletable scheduleCallback(SyncTSComponent sync, long when)
    {
        prirono.syncexec2.ForwardingScheduler delta = new prirono.syncexec2.ForwardingScheduler(sync);
        IdleCheck act = new IdleCheck(this, when, delta);
        // The IdleCheck task is registered with timer and what addAndReturnUnregister returns is
        // queued on delta, which is handed back; the IdleCheck is also added to sync as ready
        // right away.
        delta.queueRunnable(this.timer.addAndReturnUnregister(sync.newRunnableTask(act)));
        sync.addReady(act);
        return delta;
    }

    public SocketBuilder examine(SyncTSComponent sync, final LongPair2 waitForStart, LongPair2 waitForCompletion)
    {
        SocketBuilder result = new SocketBuilder(this, sync);
        // Without a completion pair: no clock or a successful state configures with waitForStart;
        // an unsuccessful state gets the default once it started at or after waitForStart.first,
        // else it waits for startedAt + 1, e.g. startedAt 7 and first 9 wait for barrier 8.
        if (waitForCompletion == null) {
            ProxyState currentState = this.currentState();
            if (this.clock == null) SocketBuilder.configureWith(result, waitForStart);
            else {
                if (!currentState.unsuccessful) SocketBuilder.configureWith(result, waitForStart);
                else {
                    if (currentState.startedAt >= waitForStart.first) SocketBuilder.configureDefault(result);
                    else {
                        prirono.syncexec2.PendingResult wait = this.waitUntil(sync, currentState.startedAt + 1);
                        result.track(wait);
                        wait.onComplete(new ServiceStartTask(this, result,sync, waitForStart, waitForCompletion));
                    }
                }
            }
        }
        else {
            // With a completion pair: no clock, or a second already at or past waitForStart.first,
            // gives the default; otherwise it waits for second + 1, e.g. second 3 and first 5 wait
            // for barrier 4.
            if (this.clock == null) SocketBuilder.configureDefault(result);
            else {
                if (waitForCompletion.second >= waitForStart.first) SocketBuilder.configureDefault(result);
                else {
                    prirono.syncexec2.PendingResult pending = this.waitUntil(sync, waitForCompletion.second+1);
                    result.track(pending);
                    pending.onComplete(new ServiceStartTask(this, result, sync, waitForStart, waitForCompletion));
                }
            }
        }
        return result;
    }

    public ProxyExaminer3(SyncTSComponent ct, ProxyConfig initial, ConnectionFactory5 octoTimer, ComponentFactory2 config)
    {
        // probesOf is static because it runs inside the super call, before this object's fields
        // exist.
        super(ct, probesOf(ct, octoTimer));
        this.clock = octoTimer;
        this.config = config;
        this.state = new ProxyState(initial, 0L, 0L, 0L, false, false, null);
        
        // With a clock, startTime becomes the first id, 2, and the state is rebuilt with its sixth
        // argument true and the rest kept.
        if (clock != null) {
            startTime = this.nextId();
            this.state = new ProxyState(this.state.result, this.state.startedAt, this.state.completedAt,
                    this.state.lastChangedAt, this.state.unsuccessful, true, null);
        }
        this.examiner = new ProxyExaminationScheduler(ct, this, config);
        this.addChild(this.examiner);
    }

    private void finishExamination(ProxyConfig result)
    {
        // On success lastChangedAt moves to the finish id, and the state takes the new result,
        // only when the result differs; e.g. lastChangedAt 4 and finish id 9 give 9 for a new
        // result and keep 4 for an equal one.
        if (result != null) {
            long finished;
            long lts;
            synchronized (this.lock) {
                finished = this.nextId();
                boolean changed = !result.equals(this.state.result);
                lts = changed ? finished : this.state.lastChangedAt;
                this.state = new ProxyState(changed ? result : this.state.result, 
                        this.startTime, finished, lts, false, false, null);
            }
            Log.log(new StringBuilder("ProxyExamination completed; it started at ").append(startTime)
                    .append(" and completed at ").append(finished)
                    .append(" and now last changed at ").append(lts).append(".\n")
                    .append("Short result ").append(result).append(". ")
                    .append("Long result:\n").append(result.toXmlNode()).toString(),
                    15, "pxy.ctl");
        } else {
            // A null result counts as failure: the old result and lastChangedAt stay, completedAt
            // becomes the new id and unsuccessful is set.
            long finished;
            synchronized (this.lock) {
                finished = this.nextId();
                this.state = new ProxyState(this.state.result, this.startTime, finished,
                        this.state.lastChangedAt, true, false, null);
            }
            Log.log("ProxyExamination completed unsuccessfully; it started at " + startTime + " and completed at " 
                    + finished, 15, "pxy.ctl");
        }
        // Waiters and timer listeners are run after the lock is released, when the new state is
        // already in place.
        this.waiters.run();
        this.timer.fireAll();
    }

    @Override
    protected void onStart()
    {
        // Without a clock no initial examination is scheduled.
        if (this.clock == null) return;
        Log.log("Starts initial proxy examination at proxy time " + this.startTime, 15, "pxy.ctl");
        this.component.scheduleFromAnyThread(this.updateTask);
    }

    /**
     * The sources of the proxies an examination probes: the platform's lookups of the http and of
     * the https proxies, started at once; none without a platform lookup.
     */
    private static ProbeConfig[] probesOf(SyncTSComponent component, ConnectionFactory5 lookups)
    {
        // An empty array rather than null when there are no lookups.
        if (lookups == null) return new ProbeConfig[0];
        final ProxyLookup http = lookups.createConnection(component, "http", null);
        final ProxyLookup https = lookups.createConnection(component, "https", null);
        http.start();
        https.start();
        return new ProbeConfig[] { http, https };
    }

    /**
     * Keeps this from finishing its shutdown until the pending result is over.
     */
    private boolean track(prirono.syncexec2.PendingResult pending)
    {
        // A result refused as a preventor is not tracked and false is returned; otherwise
        // TrackDone removes it once it completes.
        if (!addPreventor(pending)) return false;
        pending.onComplete(new TrackDone(this, pending));
        return true;
    }

    /** Lets the examiner finish once a tracked result is over. */
    static final class TrackDone implements Runnable
    {
        private final ProxyExaminer3 owner;
        private final prirono.syncexec2.PendingResult pending;

        TrackDone(ProxyExaminer3 owner, prirono.syncexec2.PendingResult pending)
        {
            this.owner = owner;
            this.pending = pending;
        }

        public void run()
        {
            owner.removePreventor(pending);
        }
    }

    static ConnectionFactory5 clockOf(ProxyExaminer3 examiner)
    {
        return examiner.clock;
    }

    static boolean trackFor(ProxyExaminer3 examiner, prirono.syncexec2.PendingResult pending)
    {
        return examiner.track(pending);
    }

    static void finishExaminationOf(ProxyExaminer3 examiner, ProxyConfig result)
    {
        examiner.finishExamination(result);
    }

    static ProxyState stateOf(ProxyExaminer3 examiner)
    {
        return examiner.state;
    }

    static void setStartTime(ProxyExaminer3 examiner, long startTime)
    {
        examiner.startTime = startTime;
    }

    static long startTimeOf(ProxyExaminer3 examiner)
    {
        return examiner.startTime;
    }

    static Waitable lockOf(ProxyExaminer3 examiner)
    {
        return examiner.lock;
    }

    static void setState(ProxyExaminer3 examiner, ProxyState state)
    {
        examiner.state = state;
    }

    static Runnable updateTaskOf(ProxyExaminer3 examiner)
    {
        return examiner.updateTask;
    }

    static prirono.util.Listener waitersOf(ProxyExaminer3 examiner)
    {
        return examiner.waiters;
    }
}
