package prirono;

import prirono.collections.util.CircularArrayList;
import prirono.collections.util.IIterator;
import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.TimedOperation;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlNodeBase;

/**
 * This classes carries out a serial of tcp test probes to a specific server in turn
 * in order to determine what kind of tcp connections are permitted from this client
 * to the server. In particular, depending on the flags passed to the constructor,
 * must it tunnel via a proxy, is it possible to go to port 80, can ports 443 and
 * 8247 be used etc.
 */
public final class TcpExamOperation extends TimedOperation implements ProxyRule {
  final int type;
  /**
   * Incremented once per added probe.
   */
  private int pendingCount; // Number of operations still running
  private CircularArrayList operations = new CircularArrayList();
  private XmlNode[] results;
  private final HostPort2 endpoint;
  /**
   * Indexed by operation flag 0..16. Slot 15 is set by both constructors and is not counted by
   * isActive.
   */
  private final boolean enabledOps[] = new boolean[17];
  
  private final ScheduleableRunnable context;


  /**
   * Create an operation that tests all tcp things to a given destination
   * without regard to whether any connection it achieves is a tunnel or a
   * relay or a direct connection.
   * @param component The operations lifetime component
   * @param addr The destination adress of all tests
   * @param context Where to put connect progress and
   *    failure causes when the tests are finished.
   */
  TcpExamOperation(SyncTSComponent component, Address addr, ScheduleableRunnable context) {
      super(component);
      // Type 0 marks the default probe set, with no server endpoint.
      this.type = 0;
      this.enabledOps[15] = true;
      this.endpoint = null;
      this.context = context;
      addDefaultOperations( addr );
  }
  
  /**
   * Create an operation that will connect and associate specific access flags to
   * a given destination.
   * @param component The operations lifetime component
   * @param accessType The type of connections to use
   * @param destination The end-point destination of the operation
   * @param sasRoot The server returned by {@link #getServer()}
   * @param context Where to put connect progress and
   *    failure causes when the tests are finished.
   */
  TcpExamOperation(SyncTSComponent component, int accessType,
      Address destination, HostPort2 sasRoot, ScheduleableRunnable context ) {
    super(component);
    this.type = accessType;
    this.enabledOps[15] = true;
    this.endpoint = sasRoot;
    this.context = context;
    // Only types 1 (tunnel) and 2 (relay) are valid here. Any other value fails the assertion and
    // adds no probes.
    switch (accessType) {
    case 1:
      addTunnelOperations( destination );
      break;
    case 2:
      addRelayOperations( destination );
      break;
    default:
      Assert.check(false, "prirono.proxy3.examclient.TcpExamOperation.java(TcpExamOperation.java:78)");
      break;
    }
  }

  @Override
  public HostPort2 getServer() {
    return this.endpoint;
  }

  @Override
  public boolean supports(final int myOp) {
    // myOp must be in 0..16, or the array access throws.
    return this.enabledOps[myOp];
  }

  @Override
  public boolean isActive() {
    // Only flags 0..14 count. Flag 15 alone does not make the rule active.
    for (int i=0; i<15; i++) {
      if (this.enabledOps[i]) {
        return true;
      }
    }
    return false;
  }
  
  // Adds one operation. The operation is completely constructed and
  // can immediately be started. Its result is recorded by the
  // completion handler registered here
  private void addOperation(int flag, ExamProbe turn) {
    this.pendingCount++;
    int index = this.operations.size();
    this.operations.add(turn);
    addChild(turn);
    turn.setCompletionHandler(new ConnectionResultTask(this, index, turn, flag));
  }
  
  // Add all operations needed to determine what tcp connectivity the machine has to a given
  // address. Currently 2 tests per port are carried out
  private void addDefaultOperations(Address destination) {
    // Each add method may run only once, on an empty list, so the indices stay stable.
    if (this.operations.size()!=0) Assert.check(false, "prirono.proxy3.examclient.TcpExamOperation.java(TcpExamOperation.java:129)");
    // Three HTTP proxy probes and three plain TCP probes, one of each per port 80, 443 and 8247.
    // Flags 3-5 mark the proxy probes and 8-10 the plain ones.
    addOperation(3, new HttpProxyTest( this, false, new HostPort2(destination, 80), false));
    addOperation(4, new HttpProxyTest( this, false, new HostPort2(destination, 443), false));
    addOperation(5, new HttpProxyTest( this, false, new HostPort2(destination, 8247), false));
    
    addOperation(8, new PureTcpProbe( this, new HostPort2(destination, 80) ));
    addOperation(9, new PureTcpProbe( this, new HostPort2(destination, 443) ));
    addOperation(10, new PureTcpProbe( this, new HostPort2(destination, 8247) ));
  }

  
  // Add all operations needed to test tunneling to a given address. Does one test for each of 
  // 3 relevant ports
  private void addTunnelOperations( Address destination ) {
    if (this.operations.size()!=0) Assert.check(false, "prirono.proxy3.examclient.TcpExamOperation.java(TcpExamOperation.java:140)");
    addOperation(3, new HttpProxyTest( this, true, new HostPort2(destination, 80), false));
    addOperation(4, new HttpProxyTest( this, true, new HostPort2(destination, 443), false));
    addOperation(5, new HttpProxyTest( this, true, new HostPort2(destination, 8247), false));
  }

  
  // Add all operations needed to test relayed connectivity to a given address
  // Does one test for each of 2 relevant ports
  private void addRelayOperations( Address destination ) {
    if (this.operations.size()!=0) Assert.check(false, "prirono.proxy3.examclient.TcpExamOperation.java(TcpExamOperation.java:147)");
    // Relay probes use flags 6 and 7 and skip port 80.
    addOperation(6, new HttpProxyTest( this, true, new HostPort2(destination, 443), true));
    addOperation(7, new HttpProxyTest( this, true, new HostPort2(destination, 8247), true));
  }


  /**
   * Invoked when this operation is started. Starts all probes and schedules their timeouts
   */
  @Override
  protected void doStart() {
    // One result slot per probe, in the order the probes were added.
    this.results = new XmlNode[this.operations.size()];

    IIterator it = this.operations.circularIterator();
    while(it.hasNext()) {
      TimedOperation turn = (TimedOperation)it.next();
      turn.start();
      // HTTP proxy probes get 15 s before timing out, and all other probes get 10 s.
      turn.scheduleTimeout(turn instanceof HttpProxyTest ? 15000 : 10000);
    }
    
    // Adding operations after start fails with a NullPointerException, because the list is gone.
    this.operations = null; // release the list
  }

  /**
   * The object that is handed over is not cloned so changes
   * to it will be seen by this operation.
   * 
   * This operation will only return the first result found.
   */
  public XmlNode getClientInfo() {
    XmlNode clientInfo = null;

    if (this.results!=null) {
      for (int i=0; i<this.results.length; i++) {
        if (this.results[i]!=null) {
          clientInfo = this.results[i];
          break;
        }
      }
    }
    
    if (ProxyExaminer.isDebugMode()) 
      Log.log("clientInfo = "+clientInfo, 15, "pe.TcpExO");

    return clientInfo;
  }

  @Override
  public int getPriority() {
    // The lowest priority among rules that compare by this value.
    return -1;
  }

  @Override
  public XmlNodeBase getConfig() {
    return this.getClientInfo();
  }


  static XmlNode[] getResults(TcpExamOperation op) {
    return op.results;
  }

  static boolean[] getEnabledOps(TcpExamOperation op) {
    return op.enabledOps;
  }

  static int getPendingCount(TcpExamOperation op) {
    return op.pendingCount;
  }

  static void setPendingCount(TcpExamOperation op, int count) {
    op.pendingCount = count;
  }

  static ScheduleableRunnable getContext(TcpExamOperation op) {
    return op.context;
  }

  static boolean shutdown(TcpExamOperation op, int code) {
    return op.shutdown(code, prirono.syncexec2.Reasons.reasonFor(code));
  }
} // class TcpExamOperation
