package prirono;

import prirono.syncexec2.ReadOperation;
import prirono.syncexec2.Reasons;
import prirono.util.OctoBuffer;

/**
 * Runs when the read of a PureTcpProbe's answer is over. The server answers with the last five
 * bytes of the probe, which the probe did not send: an answer that starts with them ends the
 * probe successfully, anything else fails it.
 */
public class ReceiveCompletion implements Runnable {

    final ReceiveDataTask task;
    private final PendingTask pending;

    ReceiveCompletion(ReceiveDataTask task, PendingTask pending) {
        this.task = task;
        this.pending = pending;
    }

    public void run() {
        PureTcpProbe probe = ReceiveDataTask.getChannel(this.task);
        if (probe.isShutdown()) {
            return;
        }
        ReadOperation read = this.pending.owner;
        if (!read.isSuccess()) {
            Log.log(probe.logPrefix + "No answer to TCP probe: " + read.describeStatus(), 15, "pe.TsPTCP");
            probe.failWithStatus(40103);
            return;
        }
        OctoBuffer answer = read.getBuffer();
        byte[] expected = PureTcpProbe.probeBytes;
        int tail = 5;
        boolean matches = answer.remaining() >= tail;
        for (int i = 0; matches && i < tail; i++) {
            matches = answer.getByte(i) == expected[expected.length - tail + i];
        }
        if (!matches) {
            Log.log(probe.logPrefix + "Wrong answer to TCP probe (" + answer.remaining() + " bytes)", 15, "pe.TsPTCP");
            probe.failWithStatus(40104);
            return;
        }
        probe.finish(Reasons.END);
    }
}
