package prirono;

/**
 * Fallback of a PureTcpProbe whose connect failed: the probe ends as failed.
 */
public class ConnectFailureTask implements Runnable {

    final PureTcpProbe probe;

    ConnectFailureTask(PureTcpProbe probe) {
        this.probe = probe;
    }

    public void run() {
        if (ProxyExaminer.isDebugMode()) {
            Log.log(this.probe.logPrefix + "connect failed", 15, "pe.TsPTCP");
        }
        // 40003: the target could not be reached.
        this.probe.finish(prirono.syncexec2.Reasons.reasonWithText(40003, "TCP connect failed"));
    }
}
