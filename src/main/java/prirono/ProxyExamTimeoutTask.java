/*
 * When run, logs a warning that proxy examinations overran and sets the examiner's result to
 * TIMEOUT, with no check made first.
 */
package prirono;

import prirono.syncexec2.ExitStatus;

public class ProxyExamTimeoutTask implements Runnable {
    final ProxyExaminer examiner;

    ProxyExamTimeoutTask(ProxyExaminer pe) {
        this.examiner = pe;
    }

    public void run() {
        Log.log("All proxy examinations should have finished by now.\n"
                + "Probably we are running on a notebook which has just awakened from sleep mode.", 10,
                "pe.PrEx3");
        ProxyExaminer.setResult(this.examiner, ExitStatus.TIMEOUT);
    }
}
