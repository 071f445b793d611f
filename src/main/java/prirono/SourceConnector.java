/*
 * Connector component that runs connect attempts to a source link over a list of addresses. The
 * constructor subscribes a ready task to the source's ready event. It also subscribes a
 * component-wrapped timeout task to the proxy examiner's timeout event. It tracks both
 * subscriptions and then runs the ready task once. Package-level static accessors give the rest of
 * the package its fields and protected methods, and replaceCurrent swaps in a new connect attempt.
 */
package prirono;

import prirono.syncexec2.ConnectAttempt;
import prirono.syncexec2.ConnectorComponent;
import prirono.util.AddressList;

/**
 * A connector that takes a connect request (source) and try to connect to the
 * source in a smart way such that we waits until the source has had a chance to
 * connect first.
 *
 */
public final class SourceConnector extends ConnectorComponent {

    private AddressList buffer;
    private SourceLink source;
    private ConnectAttempt current;
    private ProxyExaminationScheduler session;
    /**
     * Set and read only through setPending and pendingOf; this class never assigns it itself.
     */
    private ConnectAttempt pending;
    private int limit;
    private String name;

    public SourceConnector(SourceLink source,AddressList addresses, String info,int maxConnect) {
        super(source.getComponent());
        this.buffer=addresses;
        this.source=source;
        this.limit=maxConnect;
        this.name=info;
        // The examiner comes from the proxy manager in the component's context, and its timeout
        // event drives onTimeout.
        session=component.getContext().proxyManager.getExaminer();

        track(source.readyEvent.subscribe( onReady));
        track(session.timeoutEvent.subscribe(component.wrap(onTimeout)));
          // The ready task runs once at the start as well as on each later ready event.
          component.execute(onReady);
    }

    private void replaceCurrent(SourceChoice choice) {
        // The new attempt is created before the previous one is closed, then adopted by this
        // component.
        ConnectAttempt dup = source.connect(choice);
        if (current!=null) {current.close();}
        current= dup;
        adopt(dup);
    }

    static SourceLink sourceOf(SourceConnector connector) {
        return connector.source;
    }

    static AddressList addressesOf(SourceConnector connector) {
        return connector.buffer;
    }

    static ConnectAttempt pendingOf(SourceConnector connector) {
        return connector.pending;
    }

    static void setPending(SourceConnector connector, ConnectAttempt pending) {
        connector.pending = pending;
    }

    static ProxyExaminationScheduler sessionOf(SourceConnector connector) {
        return connector.session;
    }

    static int limitOf(SourceConnector connector) {
        return connector.limit;
    }

    static String nameOf(SourceConnector connector) {
        return connector.name;
    }

    static boolean adoptFor(SourceConnector connector, ConnectAttempt attempt) {
        return connector.adopt(attempt);
    }

    static Runnable onDataReadyOf(SourceConnector connector) {
        return connector.onDataReady;
    }

    static boolean postTaskFor(SourceConnector connector, Runnable runnable) {
        return connector.postTask(runnable);
    }

    static void executeTaskFor(SourceConnector connector, Runnable runnable) {
        connector.executeTask(runnable);
    }

    static void scheduleTaskFor(SourceConnector connector, long delay, int flags, Runnable runnable) {
        connector.scheduleTask(delay, flags, runnable);
    }

    static void replaceCurrentFor(SourceConnector connector, SourceChoice choice) {
        connector.replaceCurrent(choice);
    }

    private final Runnable onReady = new ConnectReadyTask(this);

    private final Runnable onDataReady = new DataReadyTask(this);

    /**
     * This is a separate DataReadyTask instance, so a timeout runs the same kind of task as
     * onDataReady.
     */
    private final Runnable onTimeout = new DataReadyTask(this);
}
