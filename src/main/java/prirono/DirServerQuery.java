package prirono;

import prirono.collections.util.HashMap;
import prirono.collections.util.InsertionOrderSet;
import prirono.syncexec2.CombinedShutdownTarget;
import prirono.syncexec2.DnsLookup;
import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.TimedOperation;
import prirono.util.TimeFormat;

/**
 * The directory client of a session. It keeps the directory elements by name, queries the
 * directory server for those with listeners that are due, in one DirectoryQuery at a time, and
 * looks the server addresses up by DNS when it has none or they are out of date. States: 30100
 * idle, 30102 looking up the servers, 30103 querying, 30104 waiting to retry after a failure; the
 * retry delay starts at 10 seconds and BackoffTask raises it by half per retry, up to 12 hours.
 */
public final class DirServerQuery extends TimedOperation implements CombinedShutdownTarget {

    private static final int FIRST_RETRY_DELAY = 10000;

    final String tag;

    /**
     * Every element asked for, by name.
     */
    final HashMap queryCache = new HashMap();

    /**
     * The elements that have listeners; these are the ones queried.
     */
    final InsertionOrderSet cdCache = new InsertionOrderSet();

    /**
     * The directory server addresses; null until a lookup found some.
     */
    AddressSet result;

    /**
     * Component time from which the server addresses are looked up again; 0 makes the next query
     * look them up.
     */
    long lastQueryTime = 0;

    private final String hostName;
    private int state = 30100;
    private int retryDelay = FIRST_RETRY_DELAY;
    private boolean queryAgain;
    private DirectoryQuery current;
    private DnsLookup lookup;
    private final Runnable backoffTask = new BackoffTask(this);

    DirServerQuery(AbstractSettings config, String tag) {
        super(config.getBackgroundComponent());
        this.tag = tag;
        this.hostName = config.getOverrideHost("dirserver", false, false);
        start();
    }

    /**
     * The directory client of the settings for the tag; null stands for the default client.
     */
    static DirServerQuery create(AbstractSettings settings, String tag) {
        final ConnectorFactory key = tag == null ? InternedTag.DEFAULT : new InternedTag(tag);
        return (DirServerQuery) settings.getOrCreateHandler(key);
    }

    /**
     * The default directory client of the component's settings.
     */
    static DirServerQuery forComponent(SyncTSComponent component) {
        return create(component.getEnvironment(), null);
    }

    public boolean isActive() {
        return isRunning();
    }

    /**
     * The element of the given name, created on first use.
     */
    CachedElement resolverFor(String name) {
        CachedElement element = (CachedElement) this.queryCache.get(name);
        if (element == null) {
            element = new CachedElement(this, name);
            this.queryCache.put(name, element);
        }
        return element;
    }

    /**
     * Asks for the due elements to be queried.
     */
    void proceed() {
        retryQuery();
    }

    /**
     * Starts a query now, or after the one running; while waiting to retry after a failure the
     * backoff decides.
     */
    void retryQuery() {
        if (!isRunning()) {
            return;
        }
        if (this.state == 30102 || this.state == 30103) {
            this.queryAgain = true;
        } else if (this.state != 30104) {
            startQuery();
        }
    }

    /**
     * Starts a query round, looking up the server addresses first if needed.
     */
    void startQuery() {
        if (!isRunning()) {
            return;
        }
        this.queryAgain = false;
        this.component.cancel(this.backoffTask);
        if (this.result == null || this.lastQueryTime == 0 || this.component.now() >= this.lastQueryTime) {
            if (this.hostName == null) {
                Log.log("No dirserver host name is configured", 12, "dirclient");
                setBusy(false);
                return;
            }
            this.state = 30102;
            this.lookup = new DnsLookup(this.component, this.hostName);
            this.lookup.addCloseHandler(new DirServerLookupTask(this, this.lookup));
            this.lookup.start();
            // Waits at most 30 seconds for the DNS answer.
            this.lookup.scheduleTimeout(30000);
            return;
        }
        sendQuery();
    }

    private void lookupDone() {
        this.lookup = null;
        if (!isRunning()) {
            return;
        }
        if (this.result == null) {
            setBusy(false);
            return;
        }
        sendQuery();
    }

    private void sendQuery() {
        this.state = 30103;
        final Object[] elements = this.cdCache.keys();
        if (elements.length == 0) {
            this.state = 30100;
            return;
        }
        final DirectoryQuery query = new DirectoryQuery(this, elements);
        // The query may have ended already in its constructor.
        if (this.state == 30103) {
            this.current = query;
        }
    }

    /**
     * Ends a query round; a failed one is retried after the retry delay.
     * @param succeeded true if the round got an answer or had nothing to ask
     */
    void setBusy(boolean succeeded) {
        this.current = null;
        if (!isRunning()) {
            return;
        }
        if (succeeded) {
            this.state = 30100;
            this.retryDelay = FIRST_RETRY_DELAY;
            if (this.queryAgain) {
                startQuery();
            }
            return;
        }
        this.state = 30104;
        Log.log("Directory query failed; retry in " + TimeFormat.formatCompact(this.retryDelay), 15, "dirclient");
        this.component.schedule(this.retryDelay, this.backoffTask);
    }

    @Override
    protected void cleanup() {
        super.cleanup();
        this.component.cancel(this.backoffTask);
        if (this.current != null) {
            this.current.cancel();
            this.current = null;
        }
        if (this.lookup != null) {
            this.lookup.stop();
            this.lookup = null;
        }
        final Object[] elements = this.queryCache.values();
        for (int i = 0; i < elements.length; i++) {
            ((CachedElement) elements[i]).close();
        }
    }

    @Override
    public String toString() {
        return "dirclient" + (this.tag == null ? "" : " " + this.tag) + " (state " + this.state + ")";
    }

    static int getState(DirServerQuery query) {
        return query.state;
    }

    static int getRetryDelay(DirServerQuery query) {
        return query.retryDelay;
    }

    static void setRetryDelay(DirServerQuery query, int delay) {
        query.retryDelay = delay;
    }

    static void finishLookup(DirServerQuery query) {
        query.lookupDone();
    }
}
