package prirono;

public class ConnectionCloseTask implements Runnable {
    final ProxyExaminer owner;

    ConnectionCloseTask(ProxyExaminer examiner) {
        owner = examiner;
    }

    /**
     * One probe closed: lowers the active and pending counts and starts the next queued probe.
     */
    public void run() {
        ProxyScanner.setActive(ProxyExaminer.getScanner(owner), ProxyScanner.getActive(ProxyExaminer.getScanner(owner)) - 1);
        int c = ProxyScanner.getPending(ProxyExaminer.getScanner(owner)) - 1;
        ProxyScanner.setPending(ProxyExaminer.getScanner(owner), c);
        if (c == 0) ProxyScanner.finish(ProxyExaminer.getScanner(owner), 0x9C41);
        else if (!ProxyScanner.getQueue(ProxyExaminer.getScanner(owner)).isEmpty()) {
            ProxyScanner.getLauncher(ProxyExaminer.getScanner(owner)).launch(ProxyScanner.getQueue(ProxyExaminer.getScanner(owner)).poll());
            // A launched probe lowers the pending count again and can finish the scan here.
            c = ProxyScanner.getPending(ProxyExaminer.getScanner(owner)) - 1;
            ProxyScanner.setPending(ProxyExaminer.getScanner(owner), c);
            if (c == 0) ProxyScanner.finish(ProxyExaminer.getScanner(owner), 0x9C41);
        }
    }
}
