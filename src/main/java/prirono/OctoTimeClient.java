/*
 * Estimates the current time on a shared scale from the local clock, from bound samples of time
 * exchanges, and from the OS wall clock while that clock is trusted. recordSample stores a lower
 * and an upper bound sample per exchange. rebuildPredictor turns the samples into a Predictor, and
 * applyPredictor copies its offset, slope, uncertainty and drift in under lock. getOctotime
 * answers queries from the linear prediction or from the checked OS clock, and spreads jumps
 * between answers over a fading transient. OS clock jumps start a panic period during which the OS
 * clock is not trusted. state begins at 10003, becomes 10005 on start and 10000 once synchronized.
 */
package prirono;

import prirono.syncexec2.DisposableRunnable;
import prirono.syncexec2.ListenerSet;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.IsoDateFormat;
import prirono.util.TextAppender;

public final class OctoTimeClient extends OctoTimeSource {
    private int state = 10003;

    final Clock clock;
    private final SyncTSComponent syncComponent;
    private final TimeGetterComponent poller;
    private final ListenerSet listeners = new ListenerSet();

    private final Waitable lock = Waitable.create(this, "predictor");
    /**
     * True while the OS clock is used as the time source. Panic, a prediction that disagrees with
     * it, and an excessive jump all clear it.
     */
    private boolean hasPredictor;
    /**
     * When non-null, start posts it. An early getOctotime call with it set adopts an invented time
     * scale and marks the client synchronized.
     */
    private ListenerSet pendingStart;

    /**
     * Last local and OS clock readings that passed checkLocalClock. New readings are compared
     * against them.
     */
    private long lastLocalMillis, lastOsMillis;
    /**
     * Local time before which rebuildPredictor does not trust the OS clock.
     */
    long panicUntil = 0;

    private long lastQueryTime, lastEstimate = 0, lastRefreshTime = 0;

    long nextQueryDue = 0;

    long baseLocal;
    private long baseOffset = 0;
    /**
     * Rate correction as a fraction scaled by 2^32, applied as elapsed * slope >> 32.
     */
    private int slope;

    /**
     * Half the width of the predictor's offset band, in ms.
     */
    private int uncertainty = 0;
    private double drift = 0.;
    private long transientEnd = 0;
    /**
     * The jump between the previous and the new estimate, spread over transientLength ms and
     * ending at transientEnd.
     */
    private int transientLength, transientOffset;
    private long centerOffset = 0;
    /**
     * While set, getOctotime extrapolates from the last answer and does not read the predictor
     * fields being replaced.
     */
    private boolean predicting;

    TimeSyncComponent stats;

    /**
     * Lower bound samples: (txSend, rxSend), where the first element is a local clock stamp.
     */
    private final PacketQueue lowerSamples = new PacketQueue();
    /**
     * Upper bound samples: (rxRecv, txRecv), again keyed by a local clock stamp.
     */
    private final PacketQueue upperSamples = new PacketQueue();

    /**
     * Output of fitLine: the fitted line's value at the query time and its slope, read through the
     * static accessors.
     */
    private long crossTime;
    private double crossSlope;

    public OctoTimeClient(SyncTSComponent component) {
        syncComponent = component;
        clock = component.getClock();
        poller = new TimeGetterComponent(this, syncComponent);
        poller.clockSource.add(listeners);
    }

    public void start() {
        // Acts only in the initial state 10003, so repeated calls return early. The poller is
        // started outside the lock.
        synchronized (lock) {
            if (state != 10003) return;
            Log.log("Starting time getter " + this, 15, "NTPoid");
            state = 10005;
            if (pendingStart != null) syncComponent.post(pendingStart);
        }
        poller.start();
    }

    @Override
    public long octoTime() {
        synchronized (lock) {
            return getOctotime(clock.now());
        }
    }

    @Override
    public void addListener(DisposableRunnable listener) {
        poller.clockSource.add(listener);
    }

    @Override
    public boolean hasSyncAttempt() {
        // && binds tighter than ||: true when synchronized, or when pendingStart is set and start
        // has left the initial state.
        return pendingStart != null && state != 10003 || state == 10000;
    }

    @Override
    public boolean isSynchronized() {
        return state == 10000;
    }

    /**
     * Returns 0 when a query is due or the OS clock check fails. Otherwise returns the time until
     * nextQueryDue, capped at 100000 ms only while the OS clock is trusted.
     */
    final int millisUntilPredictorExpires() {
        synchronized (lock) {
            final long now = clock.now();
            if (hasPredictor) try {
                checkLocalClock(now);
            } catch (ClosedException ex) {
                return 0;
            }
            if (now >= nextQueryDue) return 0;
            return hasPredictor && nextQueryDue > now + 100000 ? 100000 : (int) (nextQueryDue - now);
        }
    }

    void recordSample(final long txSend, final long rxSend, final long txRecv, final long rxRecv) {


        // Each local stamp is mapped onto the OS clock through this pair of readings. A bound that
        // the OS clock contradicts extends the panic period to 70 minutes past that stamp. The
        // lower sample is skipped when rxSend is 0, but the upper sample is always stored, and the
        // predictor is then rebuilt.
        long osNow = clock.now(), localNow = SystemClock3.wallClockMillis();
        if (rxSend != 0) {
            if (localOffset(txSend, osNow, localNow) > rxSend) extendPanic(txSend);
            synchronized (lock) {
                lowerSamples.insert(new LongPair(txSend, rxSend));
            }
            // The first exchange fixes centerOffset, so its offset statistic is 0 and later values
            // show the change relative to it.
            long clientMid = (rxSend + txRecv) / 2, serverMid = (txSend + rxRecv) / 2;
            if (centerOffset == 0) centerOffset = clientMid - serverMid;
            // stats stays null until the first applyPredictor, so samples before that record no
            // statistics.
            if (stats != null) {

                stats.rtt.set(rxSend - txSend + rxRecv - txRecv);
                stats.offset.set(serverMid + centerOffset - clientMid);
                stats.offsetOs.set(localNow - clientMid);
            }
        }
        if (localOffset(rxRecv, osNow, localNow) < txRecv) extendPanic(rxRecv);
        synchronized (lock) {
            upperSamples.insert(new LongPair(rxRecv, txRecv));
        }
        // The margin before the update: the current uncertainty plus drift times the time since
        // baseLocal.
        if (stats != null) stats.marginBefore.set(uncertainty + (long) (drift * (rxRecv - baseLocal)));
        rebuildPredictor();
    }

    private void logEvent(long time, String message) {
        Log.log("(" + time + ") " + message, 0x1064, "NTPoid");
    }

    @Override
    public void describe(TextAppender out) {
    }

    private final long predictFromLocal(long stamp) {
        long elapsed = stamp - baseLocal;
        // Elapsed local ms, plus the scaled slope correction, plus baseOffset. For example,
        // elapsed 1000000 with slope 4295 adds 1 ms, because 4295000000 >> 32 = 1.
        return elapsed + (elapsed * slope >> 32) + baseOffset;
    }

    private static final long localOffset(long comm, long ostime, long earth) {
        // Maps a clock.now() stamp onto the wall clock using one simultaneous reading of both. For
        // example, comm 500, ostime 800 and earth 10000 give 9700.
        return earth - (ostime - comm);
    }

    /**
     * Updates lastLocalMillis and lastOsMillis from the system clock and returns the OS time. Throws an exception when the OS clock seems bad.
     */
    private final long checkLocalClock(long stamp) throws ClosedException {
        // A negative local elapsed time is clamped to 0.
        long numba = Math.max(stamp - lastLocalMillis, 0), earth = SystemClock3.wallClockMillis();
        if (earth < lastOsMillis) {
            logEvent(stamp, "OS time went backwards from " + lastOsMillis + " to " + earth);
            throw enterPanicMode(stamp);
        }
        long nextEarth = earth - lastOsMillis;
        // Fails when the two clocks' elapsed times differ by more than 100 ms plus 1 ms per 1000
        // local ms. For example, after 60000 local ms the allowed gap is 160 ms.
        if ((Math.abs(numba - nextEarth) - 100) * 1000 > numba) {
            logEvent(stamp, "OS time went bad - it jumped from " + lastOsMillis + " to " + earth + " since " + lastLocalMillis + " i.e. " + nextEarth + " ms during " + numba + " local ms");
            throw enterPanicMode(stamp);
        }
        // The readings move forward only when both checks pass, so after a failure enterPanicMode
        // still sees the last good pair.
        lastLocalMillis = stamp;
        lastOsMillis = earth;
        return earth;
    }

    /**
     * Drops OS trust, freezes the prediction at the last good reading with zero slope, and forces
     * an immediate query. It also moves panicUntil to at least one hour after stamp. The exception
     * is returned for the caller to throw.
     */
    private final ClosedException enterPanicMode(long stamp) {
        hasPredictor = false;
        baseOffset = lastOsMillis;
        baseLocal = lastLocalMillis;
        slope = 0;
        nextQueryDue = 0;
        logState("panicky pseudopredictor");
        stamp += (1000 * 60 * 60); // one hour
        if (panicUntil < stamp) panicUntil = stamp;
        return new ClosedException();
    }

    private final void extendPanic(long until) {
        until += (1000 * 60 * 70); // 70 minutes
        if (panicUntil < until) panicUntil = until;
    }

    private final double computeSlope(LongPair start, LongPair end) {
        return (double) (end.second - start.second) / (end.first - start.first);
    }

    /**
     * Value at local of the line through start and end, using int differences. When both points
     * share a local time it returns their mean. For example, start (0,100), end (10,200) and local
     * 5 give 150.
     */
    private static final long interpolate(LongPair start, long local, LongPair end) {
        int samphase = (int) (end.first - start.first), queryphase = (int) (local - start.first), dslope = (int) (end.second - start.second);
        if (samphase == 0) return (start.second + end.second) / 2;
        return start.second + (long) queryphase * dslope / samphase;
    }

    /**
     * Fits a line between the lower and upper sample bounds and stores its slope and its value at local.
     */
    private final boolean fitLine(ExpiryQueue lower, ExpiryQueue upper, long local) {
        // The order of the buffers is judged from whichever is non-empty, by comparing its max and
        // min local stamps. With both buffers empty there is no line.
        final boolean rising;
        if (lower.size > 0) rising = lower.max.first > lower.min.first;
        else if (upper.size > 0) rising = upper.max.first > upper.min.first;
        else return false;
        int l = lower.size, u = 0, yank;
        LongPair start = lower.max, end = upper.min;
        // Walks back through lower samples while each lies above the current line, moving start to
        // it. It then walks forward through upper samples while each lies below, moving end to it.
        // The loop repeats until a pass leaves the gap u - l unchanged.
        do {
            yank = u - l;
            for (int i = l - 1; i >= 0; i--) {
                LongPair point = lower.slots[i];
                long test = interpolate(start, point.first, end);
                if (point.second > test) {
                    l = i;
                    start = point;
                } else break;
            }
            for (int i = u + 1; i <= upper.size; i++) {
                LongPair point = upper.slots[i];
                long test = interpolate(start, point.first, end);
                if (point.second < test) {
                    u = i;
                    end = point;
                } else break;
            }
        } while (yank != u - l);
        // The fit is rejected when start and end are out of the order expected for the buffers'
        // direction.
        if (rising ? start.first <= end.first : start.first >= end.first) return false;
        crossSlope = computeSlope(start, end);
        crossTime = interpolate(start, local, end);
        return true;
    }

    /**
     * Rebuilds the predictor from the sample buffers.
     */
    private final void rebuildPredictor() {
        // A CodedException means no predictor can be built yet. Setting nextQueryDue to 0 makes
        // millisUntilPredictorExpires report a query as due.
        Predictor npredictor;
        try {
            npredictor = new Predictor(this);
        } catch (CodedException ex) {
            nextQueryDue = 0;
            return;
        }
        // The OS clock is trusted only if the panic period ended by the predictor's newest local
        // time.
        boolean isGoodTime = panicUntil <= npredictor.lastLocal;
        if (isGoodTime) Log.log("OS time is good :-)", 100, "NTPoid");
        npredictor.compute();
        // From the second rebuild on, the new predictor is given the old prediction at its last
        // local time.
        if (lastRefreshTime != 0) npredictor.anchor(predictFromLocal(npredictor.lastLocal));
        lastRefreshTime = Math.max(upperSamples.lastTime(), lowerSamples.lastTime());
        nextQueryDue = npredictor.nextQueryTime(isGoodTime);
        applyPredictor(npredictor, isGoodTime);
    }

    /**
     * Copies the predictor in under lock and keeps OS trust only if the OS time now lies within
     * uncertainty of the prediction. It then marks the client synchronized, clears pendingStart
     * and publishes statistics.
     */
    void applyPredictor(Predictor npredictor, boolean isGoodTime) {
        final long now = SystemClock3.wallClockMillis();
        synchronized (lock) {
            logState("old predictor");
            logEvent(lastQueryTime, "last octotime query returned " + lastEstimate);
            predicting = true; // for getOctotime()
            baseLocal = npredictor.lastLocal;
            baseOffset = npredictor.offset;
            slope = npredictor.slope;
            // Odd band widths round up: a band of 21 gives 11, and a band of 20 gives 10.
            uncertainty = (int) (npredictor.upperOffset - npredictor.lowerOffset + 1) / 2;
            drift = (npredictor.upperSlope - npredictor.lowerSlope) / 2.;
            hasPredictor = isGoodTime;
            long newEstimate;
            if (hasPredictor) {
                final long localNow = clock.now();
                long osNow = predictFromLocal(localNow);
                if (Math.abs((int) (now - osNow)) < uncertainty) {
                    // Leapfrog the local clock
                    lastLocalMillis = localNow;
                    lastOsMillis = now;
                    // The estimate for the last query time is rebuilt from the fresh local/OS
                    // pair, so updateTransient can compare like with like.
                    newEstimate = localOffset(lastQueryTime, localNow, now);
                } else {
                    Log.log("OS time seems to be bad after all, at " + new IsoDateFormat(now) + " but predicted as " + new IsoDateFormat(osNow), 15, "NTPoid");
                    hasPredictor = false;
                    panicUntil = localNow + (1000 * 60 * 60); // 1h
                    newEstimate = predictFromLocal(lastQueryTime);
                }
            } else newEstimate = predictFromLocal(lastQueryTime);
            // Sets up a transient from the difference between lastEstimate and newEstimate.
            updateTransient(npredictor, newEstimate);
            logState("new predictor");
            predicting = false;
        }
        state = 10000;
        pendingStart = null;
        if (stats == null) {
            Log.log(this + ": Synchronized to " + new IsoDateFormat(baseOffset), 15, "NTPoid");
            stats = new TimeSyncComponent(syncComponent);
            stats.estimateCount.set(1);
        } else stats.estimateCount.add(1);
        stats.useOsTime.set(isGoodTime ? 1 : 0);
        stats.marginAfter.set(uncertainty);
        // slope is scaled by 2^32, and 2^32 / 10^6 is about 4295, so dividing by 4294 gives parts
        // per million.
        stats.ratePpm.set(npredictor.slope / 4294L);
        stats.estimateMethod.set(npredictor.method);
        stats.errorRamp.set(transientOffset);
        stats.estimateInterval.set(npredictor.lastLocal - npredictor.firstLocal);
        stats.stampServer.set(baseOffset);
        stats.stampOs.set(now);
    }

    private void logState(String message) {
        logEvent(baseLocal, message + ": " + baseOffset + "; slope " + slope + "; transient " + transientOffset + "/" + transientLength
                + "  ends " + transientEnd + "; OStime=" + hasPredictor);
    }

    /**
     * There is no transient without a previous answer, or when the last query is more than 8 hours
     * older than the predictor's newest local time.
     */
    private void updateTransient(Predictor npredictor, long newEstimate) {
        if (lastEstimate == 0 || lastQueryTime < npredictor.lastLocal - 1000 * 60 * 60 * 8) transientEnd = 0;
        else {
            if (lastRefreshTime < lastQueryTime) lastRefreshTime = lastQueryTime;
            double ramp;
            // ramp is the steepness of the previous transient, or 0 when that transient has ended
            // or has no length.
            if (transientEnd < newEstimate || transientLength <= 0) ramp = 0;
            else ramp = transientOffset / (double) transientLength;
            transientOffset = (int) (lastEstimate - newEstimate);
            logEvent(lastQueryTime, "estimate changes from " + lastEstimate + " to " + newEstimate);
            // transientOffset is an int. If the difference does not fit, adding it back misses
            // lastEstimate and the jump counts as excessive.
            if (newEstimate + transientOffset != lastEstimate) {
                hasPredictor = false; // That jump was too large
                transientEnd = 0;
                Log.log("Time jumped excessively: from " + new IsoDateFormat(lastEstimate) + " to " + new IsoDateFormat(newEstimate),
                        12, "NTPoid");
            } else if (transientOffset == 0) transientEnd = 0;
            else {
                // Steepness is the jump divided by 100000, kept at least 0.02 in magnitude and at
                // most 0.9. For example, a jump of 5000 gives 0.05 and a length of 100001 ms, and
                // a jump of 1000 is raised to 0.02, giving 50001 ms.
                double anglex = transientOffset / 100000.0;
                if (ramp / anglex > 1) anglex = ramp; // Tapering off
                else if (Math.abs(anglex) < 0.02) anglex = anglex < 0 ? -0.02 : 0.02; // Too little error

                if (anglex > 0.9) anglex = 0.9;
                transientLength = 1 + (int) (transientOffset / anglex);
                if (transientLength <= 0) Assert.expect(false, "prirono.time.NTPlike.java(NTPlike.java:1116)");
                transientEnd = newEstimate + transientLength;
            }
        }
    }

    /**
     * Before sync, an invented base is set up once. While predicting, it extrapolates from the
     * last answer. Otherwise it reads the OS clock when trusted, falls back to the prediction, and
     * adds any transient still running.
     */
    private long getOctotime(long localNow) {
        long estimate;
        if (state != 10000) {
            if (baseOffset == 0) {
                // 20 years and 10 years, leap days included
                baseOffset = (System.currentTimeMillis() % 631152000000L);
                // The invented base always lies in [315532800000, 946684800000).
                if (baseOffset < 315532800000L) baseOffset += 631152000000L;
                baseLocal = localNow;
                slope = 0;
            }
            if (state == 10003) Log.log("Octotime is needed before time client is started", 0x1005, "NTPoid");
            else if (pendingStart != null) {
                Log.log("Octotime is needed before we have sync."
                        + "Invent nonsense time scale starting at " + new IsoDateFormat(baseOffset), 0x108A, "NTPoid");
                // Adopting the invented scale counts as synchronized from here on.
                state = 10000;
                pendingStart = null;
            } else Log.logSelf("Octotime is needed before we have sync.", 0x1005, "NTPoid");
        } else if (predicting) return lastEstimate + (localNow - lastQueryTime);
        // If the OS clock check fails, panic mode is entered and the frozen prediction is used.
        if (hasPredictor) try {
            long osNow = checkLocalClock(localNow);
            estimate = osNow;
        } catch (ClosedException ex) {
            estimate = predictFromLocal(localNow);
        }
        else estimate = predictFromLocal(localNow);
        // The correction falls linearly to zero at transientEnd. For example, offset 5000, length
        // 100001 and 50000 ms before the end add 5000*50000/100001 = 2499.
        if (estimate < transientEnd) estimate += (long) transientOffset * (int) (transientEnd - estimate) / transientLength;
        // Stored so that the next transient and the predicting shortcut measure from this answer.
        lastQueryTime = localNow;
        lastEstimate = estimate;
        return estimate;
    }


    static long interpolateTime(LongPair psf, long time, LongPair nxt) {
        return interpolate(psf, time, nxt);
    }

    /**
     * Static accessors give other code in the package the sample buffers, fitLine and its results,
     * the lock and the refresh time.
     */
    static PacketQueue getSampleBufferF(OctoTimeClient time) {
        return time.upperSamples;
    }

    static PacketQueue getSampleBufferE(OctoTimeClient time) {
        return time.lowerSamples;
    }

    static boolean fitLineFor(OctoTimeClient time, ExpiryQueue snakeMidE, ExpiryQueue snakeMidF, long time1) {
        return time.fitLine(snakeMidE, snakeMidF, time1);
    }

    static long getCrossTime(OctoTimeClient time) {
        return time.crossTime;
    }

    static double getCrossSlope(OctoTimeClient time) {
        return time.crossSlope;
    }

    static Waitable getLock(OctoTimeClient time) {
        return time.lock;
    }

    static long getLastRefresh(OctoTimeClient time) {
        return time.lastRefreshTime;
    }
}
