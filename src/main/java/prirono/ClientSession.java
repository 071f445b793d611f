/*
 * Holds a client session's settings. The constructor reads a view of the XML configuration to fix
 * platform, node id, identity, variant and time source, builds the connection manager and an
 * immortal background component, and may submit a decode task for a configured unique value. start
 * then starts the connection manager, queues the time source on the background component, starts
 * that component if needed and sets the backgroundActionsStarted attribute. One lock guards the
 * attribute map and the listener set, and the same map caches one handler per connector factory
 * type.
 */
package prirono;

import java.io.File;

import prirono.collections.util.HashMap;
import prirono.collections.util.MapCollection;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.xml.XmlNodeBase;

public final class ClientSession extends AbstractSettings
{
    private final String platform;
    private ConnectionFactory2 config;
    private final String variant;
    private final String nodeId;
    private final SyncTSComponent backgroundComponent;
    private final Context connectionManager;
    private final Encoder timeSource;
    private final ContextAuditor clientSettings;
    private final CompoundName identity;
    private final ObserverMarker proxyInfo;
    private File dataDir;
    
    /**
     * Holds both string-keyed attributes and the handlers of getOrCreateHandler, keyed by their
     * factory type; after construction it is only touched while holding lock.
     */
    private final HashMap attributes = new HashMap();
    private final ConnectionFactory5 clock;
    private Waitable uniqueLock;
    private prirono.util.Block sessionInfo;
    private final Waitable lock = Waitable.create(this);
    private final prirono.collections.util.InsertionOrderSet settingsListeners = new prirono.collections.util.InsertionOrderSet();
    private final prirono.util.SyncCounter counter = new prirono.util.SyncCounter(0);
    private final Runnable backgroundTask = new IpDatabaseWarning(this);

    public ClientSession(
    String var, String platform, String id, 
            XmlNodeBase xml, String dataDir, boolean defaultTimeSource,
    ContextAuditor clientSetting, ComponentFactory2 factory, StreamFactory streamFactory, 
            ConnectionFactory cs, ConnectionFactory5 clock, ObserverMarker proxyInfo, 
    Address address, MapCollection initialAttributes)
    {
        if (initialAttributes != null) {
            attributes.putAll(initialAttributes);
        }
            
        xml = xml.asView();
        this.dataDir = dataDir == null ? null : new File(dataDir);
        this.config = new FileConfig(xml, this.dataDir);
        // A null platform falls back to android-sdk, which then also becomes part 3 of the
        // identity.
        this.platform = platform != null ? platform : "android-sdk";
        this.clientSettings = clientSetting;
        this.proxyInfo = proxyInfo;
        // The given id, or NOID when it is null, is what getSuperIdOr receives as the fallback.
        this.nodeId = SuperIds.getSuperIdOr(xml, id != null ? id : "NOID");
        // Part 3 holds the platform and part 1 the node id; the background component's identity
        // adds part 5.
        this.identity = CompoundName.EMPTY
            .withPart(3, this.platform)
            .withPart(1, this.nodeId);
        String version = xml.getString("Version", "131001A@head");
        // Any Version other than the built one fails the assertion; a missing Version takes the
        // built value and passes.
        if (!version.equals("131001A@head")) {
            Assert.check(false, "We're built as android-sdk (dalvik) 131001A@head "
            + "but our XML configuration requests " + version);
        }
        
        // An explicit variant wins; only a null one reads the Variant attribute.
        this.variant = var != null ? var : xml.getString("Variant", "");
        this.backgroundComponent = SyncTSComponent.create(
            this, SuperIds.getSuperIdOr(xml, "background"), 0,
                this.identity.withPart(5, "background") );
        backgroundComponent.makeImmortal();
        this.connectionManager = new Context(
            this, streamFactory, cs, clock, factory, address);
        this.backgroundComponent.getTimerService();
        
        {
            // UseTimeserver in the XML overrides defaultTimeSource: true gives an OctoTimeClient
            // on the background component, false a time source that Encoder.defaultLogger creates
            // for this session.
            boolean useTimer = prirono.util.AttributeParser.getBoolean(xml, "UseTimeserver", defaultTimeSource);
            this.timeSource = !useTimer ?
                Encoder.defaultLogger.createFor(this) :
                new OctoTimeClient(this.backgroundComponent);
        }

        this.clock = clock;
        String valueToDecode = prirono.util.AttributeParser.getString(
            (prirono.util.xml.XmlResolver) xml, "unique", null);
        // Base64 is tried first; a ContextException counts as no data, so the host/port form below
        // gets its turn.
        if (valueToDecode != null) {
            byte[] data;
            try {
                data = prirono.util.BaseCodec.decodeBase64(valueToDecode);
            } catch (prirono.util.ContextException e) {
                data = null;
            }
            if (data == null) {
                // fall back to reading the value as a host/port
                HostPort2 h = prirono.util.AttributeParser.toHostPort(valueToDecode, null);
                if (h != null) data = prirono.util.FrameUtil.toBytes(h);
            }
            // Only when bytes came out are the unique lock made and the DecodeTask submitted; a
            // value readable in neither form is dropped without a message.
            if (data != null) {
                this.uniqueLock = Waitable.create(this + " unique");
                this.timeSource.submit(new DecodeTask(this, data));
            }
        }
        // The IpCountryDatabase logger gets a task that runs backgroundTask on the background
        // component.
        IpCountryDatabase.logger.addListener(backgroundComponent.newRunnableTask(backgroundTask));
    }

    private void ensureBackgroundRunning() 
    {
        // The check keeps start from starting the background component a second time.
        if (!backgroundComponent.isStarted()) {
            backgroundComponent.start();
        }
    }
    
    public void start() 
    {
        this.connectionManager.start();
        
        // The time-source task is queued before the background component is started just below.
        this.backgroundComponent.scheduleFromAnyThread(prirono.util.TimeSourceTask.of(this.timeSource));
        ensureBackgroundRunning();
        // The empty string serves as a non-null marker value, since a null value would remove the
        // key rather than set it.
        setAttribute("backgroundActionsStarted", "");
    }

    @Override
    public String getPlatform()
    {
        return this.platform;
    }

    @Override
    public XmlNodeBase getConfig()
    {
        return this.config.getHeaders();
    }

    @Override
    public ConnectionFactory2 getConnectionFactory()
    {
        return this.config;
    }

    @Override
    public String getNodeId()
    {
        return this.nodeId;
    }

    @Override
    public boolean isEnabled()
    {
        return true;
    }

    @Override
    public Context getConnectionManager()
    {
        return this.connectionManager;
    }

    @Override
    public SyncTSComponent getBackgroundComponent()
    {
        return this.backgroundComponent;
    }

    @Override
    public Encoder getTimeSource() 
    {
        return this.timeSource;
    }

    @Override
    public ContextAuditor getClientSettings()
    {
        return this.clientSettings;
    }

    /**
     * Returns the compound name identifying this session.
     * @return identity of this session
     */
    @Override
    public CompoundName getIdentity() 
    {
        return this.identity;
    }

    @Override
    public Object getAttribute(String key)
    {
        synchronized (this.lock) {
            return attributes.get(key);
        }
    }

    @Override
    public Object setAttribute(String key, Object value)
    {
        Object previous;
        Object[] listeners;
        synchronized (this.lock) {
            // Null removes the key; either way previous is the value stored before, or null.
            if (value == null) previous = attributes.remove(key);
            else previous = attributes.put(key, value);
            listeners = settingsListeners.keys();
        }
        // The listeners are told outside the lock.
        for (int i = 0; i < listeners.length; i++) {
            ((SettingsListener) listeners[i]).settingChanged(this, key, value);
        }
        return previous;
    }

    /**
     * The listener is told of every setAttribute until the registration is stopped.
     */
    @Override
    public prirono.syncexec2.Registration addListener(SettingsListener listener)
    {
        synchronized (this.lock) {
            settingsListeners.add(listener);
        }
        // removeSettingsListener takes the listener out again under the same lock.
        return new ClientSettingsRegistration(this, listener);
    }

    static void removeSettingsListener(ClientSession session, SettingsListener listener)
    {
        synchronized (session.lock) {
            session.settingsListeners.remove(listener);
        }
    }

    @Override
    public prirono.syncexec2.CombinedShutdownTarget getOrCreateHandler(ConnectorFactory type)
    {
        prirono.syncexec2.CombinedShutdownTarget result;
        synchronized (this.lock) {
            // Handlers live in the attribute map under the factory type object, not a string key.
            result = (prirono.syncexec2.CombinedShutdownTarget) attributes.get(type);
            // Replace a missing or no longer active handler
            if (result == null || !result.isActive()) {
                // Because type.create runs while the lock is held, concurrent callers for one type
                // get the same active handler.
                attributes.put(type, result = type.create(this));
            }
        }
        return result;
    }

    @Override
    public String getVariant()
    {
        return this.variant;
    }

    static prirono.util.SyncCounter counterOf(ClientSession session)
    {
        return session.counter;
    }

    static SyncTSComponent backgroundComponentOf(ClientSession session)
    {
        return session.backgroundComponent;
    }

    static Encoder timeSourceOf(ClientSession session)
    {
        return session.timeSource;
    }

    static void setSessionInfo(ClientSession session, prirono.util.Block sessionInfo)
    {
        session.sessionInfo = sessionInfo;
    }
}
