package prirono;

/**
 * Gets what the host source of a ProxyExaminer2 reports: a rule found for one of its proxies is
 * collected (and, if it makes a connection possible, the session's waiting time is cut short),
 * a proxy address is checked against the rules collected so far.
 */
public final class ExaminerCallback implements Callback {

    /** How soon the session may end once a usable rule is known, in milliseconds. */
    private static final long SUFFICIENT_WAIT = 2000;

    final ProxyExaminer2 examiner;

    ExaminerCallback(ProxyExaminer2 examiner) {
        this.examiner = examiner;
    }

    public void accept(Object result) {
        if (examiner.isShutdown()) {
            return;
        }
        if (result instanceof ProxyRule) {
            final ProxyRule rule = (ProxyRule) result;
            ProxyExaminer2.ruleSetOf(examiner).add(rule);
            ProxyExaminer2.setDelayed(examiner, ProxyExaminer2.delayedOf(examiner) + 1);
            if (ProxyExaminer.isDebugMode()) {
                Log.log("Proxy rule of " + ProxyExaminer2.ownerOf(examiner).getName() + " for " + rule.getServer() + (rule.isActive() ? " is usable" : " is not usable"), 15, "pe.TcpExS");
            }
            if (rule.isActive()) {
                ProxyExaminer2.schedulerOf(examiner).rescheduleIfEarlier(SUFFICIENT_WAIT);
            }
        } else if (result instanceof HostPort2) {
            if (!ProxyExaminer2.callExamine(examiner, (HostPort2) result) && ProxyExaminer.isDebugMode()) {
                Log.log("Examines " + ProxyExaminer2.ownerOf(examiner).getName() + " proxy with ipp " + result, 15, "pe.TcpExS");
            }
        }
    }
}
