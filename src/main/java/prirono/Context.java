/*
 * Holds the per-component socket state: settings, stream and connection factories, dispatcher maps
 * each paired with a lock, proxy examination and the best local address. The constructor resolves
 * the protocol set, the socket configuration, the proxy examiner and an optional connector
 * limiter. start then runs the examiner, registers the context under its component and schedules
 * the UDP check. Through triggerUdpCheck, that check arms a one-shot timer for UDP send failures.
 */
package prirono;

import prirono.collections.util.HashMap;
import prirono.platform2.Platform;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.ContextException;
import prirono.util.LongCounter;
import prirono.util.RunnableFactory;

public final class Context implements MarkerInterface {
  private static final SocksConfig defaultConfig=new SocksConfig(null);
  /**
   * Starts as the shared default and keeps it when the constructor cannot parse the configuration.
   */
  public SocksConfig config=defaultConfig;
  public final SyncTSComponent component;
  final AbstractSettings settings;
  public final ConnectionFactory dispatcher;
  public final StreamFactory factory;
  public final TcpConnectorLimiter limiter;
  public final ProtocolSet protocolSet;
  private Address bestIp=Address.NONE;
  /**
   * Each dispatcher map is guarded by the Waitable declared after it. PrefixDispatcher
   * synchronizes on prefixStreamsLock before touching prefixStreams.
   */
  public final HashMap prefixStreams=new HashMap();
  public final Waitable prefixStreamsLock=Waitable.create("prefixstream dispatchers");
  public final HashMap httpStreams=new HashMap();
  public final Waitable httpLock=Waitable.create("HTTP dispatchers");
  public final HashMap datagramStreams=new HashMap();
  public final Waitable datagramLock=Waitable.create("datagram dispatchers");
  public final HashMap streamsByKey=new HashMap();
  public final HashMap sessions=new HashMap();
  public DispatcherCreator listener;
  public final LongCounter counter=new LongCounter(0);
  private final boolean hasProxy;
  public final ProxyExaminer3 proxyManager;
  public final ComponentFactory2 proxyConfig;
  public IntercomManager pending=null;
  private boolean started=false;

  /**
   * With examination turned off, a fresh rule-0 NoProxyRule is built on every call; otherwise the
   * examiner's current result is returned.
   */
  public ProxyConfig getProxySelector() {
    if(proxyManager == null) {
      return new NoProxyRule(0,this);
    }else {
      return proxyManager.currentState().result;
    }
  }

  public Context(AbstractSettings settings,StreamFactory factory,ConnectionFactory dispatcher,ConnectionFactory5 proxyProvider,final ComponentFactory2 proxyConfig,Address bestIp) {
    this.settings=settings;
    component=settings.getBackgroundComponent();
    this.factory=factory;
    this.dispatcher=dispatcher;
    ProtocolSet custom=(ProtocolSet)Platform.getInstance().createConnection(settings.getConfig());
    if(custom == null) {
      custom=ProtocolSet.DEFAULT;
    }
    protocolSet=custom;
    hasProxy=proxyProvider != null;
    this.proxyConfig=proxyConfig;
    try {
      config=new SocksConfig(settings.getConfig(),hasProxy);
    }catch(ContextException x) {
      Log.logFlagged(x.getMessage() + "\nDefault values will be used for all settings","Bad socket system configuration",5,"socksys");
    }
    if(settings.getSetting("noproxyexam") != null) {
      proxyManager=null;
    }else {
      // Rule 2 applies without a proxy provider and takes the best IP from the configured source
      // address. Rule 0 applies with a provider but no address and leaves Address.NONE; rule 1
      // applies with both and keeps the given address.
      int rule;
      if(!hasProxy) {
        rule=2;
        this.bestIp=config.srcAddress;
      }else if(bestIp == null) {
        rule=0;
      }else {
        rule=1;
        this.bestIp=bestIp;
      }
      final NoProxyRule r=new NoProxyRule(rule,this);
      proxyManager=new ProxyExaminer3(component,r,proxyProvider,proxyConfig);
    }
    final int n=Platform.getInstance().getPriority();
    // A limiter exists only for a positive platform priority; otherwise the field stays null.
    if(n > 0) {
      limiter=new TcpConnectorLimiter(n);
    }else {
      limiter=null;
    }
  }

  public void start() {
    // The started flag makes later calls do nothing.
    if(!started) {
      started=true;
      if(proxyManager != null) {
        component.execute(RunnableFactory.wrap(proxyManager));
      }
      settings.getContextRegistry().put(component,this);
      component.execute(new UdpCheckTask(this));
    }
  }

  private void checkUdpSendFails() {
    final CompoundName name=component.getFactory().withType("sockets").withType("udpSendfails");
    final TimerScheduler as=component.getContextServiceLazy().getState();
    final ThrottleControl tc=as.scheduleOnce(name,20);
    as.addRunnable(new ResultNotifier(this,tc));
  }

  public Address getBestIp() {
    return bestIp;
  }

  public void setBestIp(Address ip) {
    // Applies only when a proxy provider exists. Loopback and unchanged addresses are ignored, and
    // a private address is rejected whenever bestIp is non-null. ip must be non-null.
    if(hasProxy && (!ip.isPrivate() || bestIp == null) && !ip.isLoopback() && !ip.sameAddress(bestIp)) {
      Log.log("Setting best IP to " + ip,15,"socksys");
      bestIp=ip;
    }
  }

  static SocksConfig getDefaultSettings() {
    return defaultConfig;
  }

  static void triggerUdpCheck(final Context context) {
    context.checkUdpSendFails();
  }

  /**
   * The octostream dispatchers by the identity of the transport they listen on.
   */
  public final HashMap identity=new HashMap();
}
