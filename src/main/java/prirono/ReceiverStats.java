package prirono;

import prirono.syncexec2.AbstractShutdownHandler;
import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.Signal;
import prirono.util.RunnableFactory;

/**
 * Statistics for the receiving and sending code.
 */
public final class ReceiverStats extends AbstractShutdownHandler implements Marker2 {

    public StatsRegistry registry;
    public StatValue dgramsDuplicated;
    public StatValue dgramsOk; // goodput
    public StatValue dgramsUndeliverable;
    public StatValue dgramsBuffered;
    public StatValue rerequestsLaterData;
    public StatValue rerequestsPingPong;
    public StatValue rerequestsCanceled;
    public StatValue rtoTimeouts;
    public StatValue rttTimeouts;
    public StatValue dgramsOutstanding;
    public StatValue rttEstimateFlow;
    public StatValue rerequestsQueued;
    public StatValue sndNewData;
    public StatValue sndRetransmit;
    private SyncTSComponent component;

    public ReceiverStats(SyncTSComponent component, StatsRegistry functions) {
        registry = functions;
        this.component = component;
        // Shared registration value for the plain counters below.
        final long note = 131380L;
        // Nr of datagrams we received twice.
        dgramsDuplicated = functions.registerCounter("rcv-dgrams-duplicated", note, 0);
        // Nr of datagrams we received for the first time. Sometimes this is called the goodput.
        dgramsOk = functions.registerCounter("rcv.dgrams-ok", note, 0);
        // Nr of datagrams that lies outside the receive buffer
        dgramsUndeliverable = functions.registerGauge("rcv.dgrams-undeliverable", 4294967588L);
        // Nr of datagrams that  lies inside the receive buffer but cannot be
        // delivered because there are missing datagrams.
        dgramsBuffered = functions.registerGauge("rcv.dgrams-buffer", 4294967588L);
        // Nr of times we have required a datgrams, but got nothing even if we have seen later data
        rerequestsLaterData = functions.registerCounter("rcv.rerequests-later-data", note, 0);
        // Nr of times we have required a datgrams, but got nothing in return even if the lower layers acked
        rerequestsPingPong = functions.registerCounter("rcv.rerequests-ping-pong", note, 0);
        // Nr of times we have required a datgrams, but canceled
        rerequestsCanceled = functions.registerCounter("rcv.rerequests-canceled", note, 0);
        // Nr of queued re-requests
        rerequestsQueued = functions.registerCounter("rcv.rerequests-queued", 4295098660L, 0);

        rttTimeouts = functions.registerCounter("rtt.timeouts", 131092L, 0);

        rtoTimeouts = functions.registerGauge("rtt.rtotimeout", 4295098404L);

        rttEstimateFlow = functions.registerGauge("rtt.estimateflow", 4294967332L);

        dgramsOutstanding = functions.registerGauge("snd.dgrams-outstanding", 4294967588L);
        sndNewData = functions.registerCounter("snd.newdata", note, 0);
        sndRetransmit = functions.registerCounter("snd.rertransmit", note, 0);
    }

    @Override
	public void dispatch(Signal event) {
        // Signals must arrive on the component's own thread; checkThread enforces this before the
        // registry is touched.
        component.checkThread();
        registry.apply(event.deliverTo(this));
    }


    public void shutdown() {
        // Closing is posted to the component so it runs on the owning thread, not the caller's.
        component.post(RunnableFactory.closeTask(registry));
    }



    private StatValue queueSize;

    /**
     * Nr of datagrams held in the receive buffer, read or not; registered on first use.
     */
    public StatValue getQueueSize() {
        if (queueSize == null) {
            queueSize = registry.registerGauge("rcv.dgrams-queued", 4294967588L);
        }
        return queueSize;
    }
}
