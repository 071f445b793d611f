package prirono;

import prirono.syncexec2.Outcome;

/**
 * Listener on the host source of a ProxyExaminer2: when the source has gone through its proxies,
 * the examiner ends; proxies it delayed are left to a later round.
 */
public final class ExaminerListener implements Runnable {

    final ProxyExaminer2 examiner;

    ExaminerListener(ProxyExaminer2 examiner) {
        this.examiner = examiner;
    }

    public void run() {
        if (examiner.isShutdown()) {
            return;
        }
        final int delayed = ProxyExaminer2.delayedAddressesOf(examiner).size();
        if (delayed > 0 && ProxyExaminer.isDebugMode()) {
            Log.log(delayed + " proxies of " + ProxyExaminer2.ownerOf(examiner).getName() + " are left to round " + ProxyExaminer2.roundOf(examiner), 15, "pe.TcpExS");
        }
        ProxyExaminer2.callCompleteWith(examiner, Outcome.DONE);
    }
}
