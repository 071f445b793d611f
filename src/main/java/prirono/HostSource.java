package prirono;

import prirono.syncexec2.SyncTSComponent;

/**
 * A source of proxy hosts that a ProxyExaminer2 examines: it reports the hosts it finds to its
 * callbacks and tells its listeners when it changes.
 */
public interface HostSource {

    /**
     * @return the component the source runs on
     */
    SyncTSComponent getComponent();

    /**
     * @param callback gets each host the source finds
     */
    void addCallback(Callback callback);

    /**
     * @param listener runs each time the source changes
     */
    void addListener(Runnable listener);

    /**
     * @return the name of the source, for logging
     */
    String getName();
}
