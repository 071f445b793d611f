package prirono;

/**
 * Shutdown hook of a PureTcpProbe in debug mode: logs how the probe ended.
 */
public class ProbeShutdownLogger implements Runnable {

    final PureTcpProbe probe;

    ProbeShutdownLogger(PureTcpProbe probe) {
        this.probe = probe;
    }

    public void run() {
        Log.log(this.probe.logPrefix + "TCP probe has finished with status "
                + this.probe.describeStatus(), 15, "pe.TsPTCP");
    }
}
