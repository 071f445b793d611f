package prirono;

import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.TimedOperation;

/**
 * Connects to a proxy examination server: first directly, then through each HTTP proxy it is
 * given. Every attempt is an examination of the ways to reach the server; the first attempt that
 * finds one gives the current proxy result and ends the connector with success, and when every
 * attempt has failed it ends with 40003.
 */
public final class ProxyConnector extends TimedOperation {

    /** How long the whole connect may take. */
    private static final int TIMEOUT = 30000;

    final ProxyExaminer examiner;

    /** The examination server. */
    final Address server;

    /** The clock the results are stamped with. */
    final SyncTSComponent clock;

    private ProxyResult currentProxy;

    /** Direct attempts still running. */
    private int pending = 0;

    /** Attempts through proxies still running. */
    private int count = 0;

    public ProxyConnector(SyncTSComponent component, ProxyExaminer examiner, Address server) {
        super(component);
        this.examiner = examiner;
        this.server = server;
        this.clock = component;
    }

    @Override
    protected void doStart() {
        addRunnable(new ShutdownLogTask(this));
        scheduleTimeout(TIMEOUT);
        pending++;
        startExam(server, 1, false);
    }

    private void startExam(Address destination, int accessType, boolean viaProxy) {
        final TcpExamOperation exam = new TcpExamOperation(component, accessType, destination,
            new HostPort2(server, 443), null);
        attachChild(exam);
        exam.addRunnable(new ExamDoneTask(this, exam, viaProxy));
        exam.start();
    }

    /**
     * The proxy result found, or null.
     */
    public ProxyResult getCurrentProxy() {
        return currentProxy;
    }

    public String status() {
        return describeStatus();
    }

    @Override
    public String toString() {
        return "proxy exam server connector for " + server;
    }

    static void setCurrentProxy(ProxyConnector connector, ProxyResult result) {
        connector.currentProxy = result;
    }

    static boolean closeWith(ProxyConnector connector, int code) {
        return connector.complete(code);
    }

    static int getPending(ProxyConnector connector) {
        return connector.pending;
    }

    static void setPending(ProxyConnector connector, int pending) {
        connector.pending = pending;
    }

    static int getCount(ProxyConnector connector) {
        return connector.count;
    }

    static void setCount(ProxyConnector connector, int count) {
        connector.count = count;
    }

    static boolean isDebugEnabled() {
        return ProxyExaminer.isDebugMode();
    }

    /**
     * Tries to reach the server through the HTTP proxy.
     */
    static void startExamFor(ProxyConnector connector, HostPort2 proxy) {
        connector.count++;
        connector.startExam(proxy.getAddress(), 2, true);
    }

    /**
     * An examination is done: one that found a way to the server gives the result, otherwise the
     * connector ends once no attempt of any kind is left.
     */
    static void examDone(ProxyConnector connector, TcpExamOperation exam, boolean viaProxy) {
        if (connector.isShutdown()) return;
        if (exam.isActive()) {
            setCurrentProxy(connector, new ProxyResult(exam, null, null, null, connector.clock.currentTime()));
            closeWith(connector, 40001);
            return;
        }
        if (viaProxy) connector.count--;
        else connector.pending--;
        if (connector.count <= 0 && connector.pending <= 0) closeWith(connector, 40003);
    }

    /** Runs when one examination is done. */
    static final class ExamDoneTask implements Runnable {
        private final ProxyConnector connector;
        private final TcpExamOperation exam;
        private final boolean viaProxy;

        ExamDoneTask(ProxyConnector connector, TcpExamOperation exam, boolean viaProxy) {
            this.connector = connector;
            this.exam = exam;
            this.viaProxy = viaProxy;
        }

        public void run() {
            examDone(connector, exam, viaProxy);
        }
    }
}
