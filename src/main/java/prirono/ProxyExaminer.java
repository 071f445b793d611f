package prirono;

import prirono.syncexec2.CompletionResult;
import prirono.syncexec2.ShutdownTarget;
import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.TimedOperation;

/**
 * One proxy examination. A ProxyExamServerSelector first finds a proxy examination server that
 * can be reached; a SessionController then runs the TCP and UDP probes of the examined proxies
 * against that server, and its result becomes the proxy configuration found. The whole
 * examination is given two minutes.
 */
public final class ProxyExaminer extends TimedOperation {

    /** How long an examination may take before it ends with TIMEOUT. */
    private static final int TIMEOUT = 120000;

    private static volatile boolean debugMode = false;

    /** The TCP probe configuration of the examined proxies. */
    private final ProbeConfig target;

    /** The UDP probe configuration of the examined proxies. */
    private final ProbeConfig options;

    private ProxyExamServerSelector examiner;
    private SessionController result;
    private ProxyConfig proxy;

    /**
     * @param component the component the examination runs on
     * @param proxies the probe configurations: the TCP one first, then the UDP one
     */
    ProxyExaminer(SyncTSComponent component, ProbeConfig[] proxies) {
        super(component);
        this.target = proxies[0];
        this.options = proxies[1];
    }

    /**
     * @return true while proxy examinations log in detail
     */
    static boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Makes proxy examinations log in detail from now on, as after a first failed attempt.
     */
    static void enableDebugMode() {
        debugMode = true;
    }

    @Override
    protected void doStart() {
        scheduleRunnable(TIMEOUT, new ProxyExamTimeoutTask(this));
        if (isDebugMode()) {
            addRunnable(new ProxyExaminerLogTask(this));
        }
        this.examiner = new ProxyExamServerSelector(this.component, this);
        attachChild(this.examiner);
        this.examiner.addRunnable(new ConnectStarter(this));
        this.examiner.start();
    }

    /**
     * @return the component the examination and its sessions run on
     */
    SyncTSComponent getContext() {
        return this.component;
    }

    /**
     * @return the proxy configuration found; null unless the examination succeeded
     */
    ProxyConfig getProxy() {
        return this.proxy;
    }

    String getStatus() {
        return describeStatus();
    }

    @Override
    public String toString() {
        return "ProxyExaminer[" + this.target + ", " + this.options + "] " + describeStatus();
    }

    static ProxyExamServerSelector getExaminer(ProxyExaminer pe) {
        return pe.examiner;
    }

    static ProbeConfig getTarget(ProxyExaminer pe) {
        return pe.target;
    }

    static ProbeConfig getOptions(ProxyExaminer pe) {
        return pe.options;
    }

    static SessionController getResult(ProxyExaminer pe) {
        return pe.result;
    }

    static void setResult(ProxyExaminer pe, SessionController session) {
        pe.result = session;
    }

    /**
     * Ends the examination with the given result, e.g. TIMEOUT.
     */
    static void setResult(ProxyExaminer pe, CompletionResult reason) {
        pe.finish(reason);
    }

    /**
     * No examination server could be reached: the examination ends with the selector's status.
     */
    static void handleFailure(ProxyExaminer pe, ProxyExamServerSelector selector) {
        Log.log("No proxy examination server found: " + selector.describeStatus(), 15, "pe.PrEx3");
        pe.shutdownWithStatusOf(selector, "server selection");
    }

    /**
     * Checks a new session before it starts: it ends with the examination, and an examination
     * already over stops it at once.
     */
    static void checkMd(ProxyExaminer pe, SessionController session) {
        if (pe.isShutdown()) {
            session.stop();
            return;
        }
        pe.attachChild(session);
        if (isDebugMode()) {
            Log.log("Examines proxies against " + session.address, 15, "pe.PrEx3");
        }
    }

    /**
     * The session has ended: its result becomes the proxy configuration found.
     */
    static void handleResult(ProxyExaminer pe, ShutdownTarget session) {
        if (pe.isShutdown()) {
            return;
        }
        if (!session.isSuccessful()) {
            pe.shutdownWithStatusOf(session, "proxy examination");
            return;
        }
        pe.proxy = pe.result.createState(true);
        Log.log("Proxy examination found " + pe.proxy, 15, "pe.PrEx3");
        pe.complete(40001);
    }
}
