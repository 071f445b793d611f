package prirono;

import prirono.syncexec2.CancellableOperation;
import prirono.syncexec2.SyncTSComponent;

/**
 * A proxy examination session: when started, it runs a ProxyExaminer on its proxies, and the
 * examiner's result is delivered for the session. An examiner still running when the session
 * stops is stopped with it.
 */
public class ProxyExamSession extends CancellableOperation {

    private final ProbeConfig[] proxies;
    private ProxyExaminer examiner;

    /**
     * @param component the component the session runs on
     * @param proxies the probe configurations to examine: the TCP one first, then the UDP one
     */
    public ProxyExamSession(SyncTSComponent component, ProbeConfig[] proxies) {
        super(component);
        this.proxies = proxies;
    }

    @Override
    protected void onStart() {
        this.component.post(new ProxyStarterTask(this));
    }

    @Override
    protected void onStop() {
        if (this.examiner != null) {
            this.examiner.stop();
        }
        super.onStop();
    }

    static ProbeConfig[] getProxies(ProxyExamSession session) {
        return session.proxies;
    }

    static void setExaminer(ProxyExamSession session, ProxyExaminer examiner) {
        session.examiner = examiner;
    }
}
