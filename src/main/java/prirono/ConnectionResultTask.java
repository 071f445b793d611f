/*
 * Runs when one connection probe finishes. It writes the probe's result into its slot and updates
 * the owner's shared flag array. It then counts down the owner's pending probes and may pull the
 * owner's next scheduled run earlier.
 */
package prirono;

public class ConnectionResultTask implements Runnable {

    final TcpExamOperation owner;


    private final int slot;


    private final ConnectProbe connect;


    private final int i;

    ConnectionResultTask(final TcpExamOperation owner_, final int i_, final ConnectProbe connect_, final int k_) {
        this.owner = owner_;
        this.slot = i_;
        this.connect = connect_;
        this.i = k_;
    }

    /**
     * Runs the enclosing task.
     */
    public void run() {
        // Stored before the isDone check, so a probe that ends after the owner has finished still
        // records its result.
        TcpExamOperation.getResults(owner)[slot] = connect.getResult();

        if (owner.isDone()) {
            return;
        }

        if (connect.getShutdownCode() == 40105) {
            Log.log("Connection " + TcpExamOperation.PROXY_OPTIONS[i] + " timed out.", 15,
                    "pe.TcpExO");
        }

        // Flag i is overwritten with this probe's success. Flags 16 and 15 can only be raised or
        // lowered by later probes.
        final boolean inUse = connect.isSuccess();
        TcpExamOperation.getEnabledOps(owner)[i] = inUse;

        if (connect.isProxyDetected()) {
            TcpExamOperation.getEnabledOps(owner)[16] = true;
        }
        if (!connect.isDirect()) {
            TcpExamOperation.getEnabledOps(owner)[15] = false;
        }

        // The probe that brings the count to zero shuts the owner down with 40001. The flag checks
        // below still run afterwards.
        final int pending = TcpExamOperation.getPendingCount(owner) - 1;
        TcpExamOperation.setPendingCount(owner, pending);

        if (pending == 0) {
            TcpExamOperation.shutdown(owner, 40001);
        }

        if (TcpExamOperation.getEnabledOps(owner)[0] && TcpExamOperation.getEnabledOps(owner)[15]) {
            // Asks for a run within 2 seconds; an earlier run that is already scheduled is kept.
            TcpExamOperation.getContext(owner).rescheduleIfEarlier(2 * 1000);
        }

        if (TcpExamOperation.getEnabledOps(owner)[8]) {
            TcpExamOperation.getContext(owner).rescheduleIfEarlier(2 * 1000);
        }
        if ((TcpExamOperation.getEnabledOps(owner)[9] || TcpExamOperation.getEnabledOps(owner)[6]) &&
                TcpExamOperation.getEnabledOps(owner)[0]) {
            TcpExamOperation.getContext(owner).rescheduleIfEarlier(2 * 1000);
        }
    }
}
