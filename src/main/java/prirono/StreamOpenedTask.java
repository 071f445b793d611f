package prirono;

/**
 * Runs when the stream of a TimeProbe has opened or failed to: an open stream gets the request,
 * a failed one fails the probe.
 */
public class StreamOpenedTask implements Runnable {

    final TimeProbe probe;

    StreamOpenedTask(TimeProbe probe) {
        this.probe = probe;
    }

    public void run() {
        if (this.probe.isShutdown()) {
            return;
        }
        if (TimeProbe.streamOf(this.probe).isConnected()) {
            TimeProbe.sendRequestFor(this.probe);
        } else {
            Log.log(this.probe.label + ": TCP connection to timeserver failed: "
                    + TimeProbe.streamOf(this.probe).getError(), 12, "TimeGetter");
            this.probe.fail(40103);
        }
    }
}
