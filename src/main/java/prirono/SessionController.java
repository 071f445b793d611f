/*
 * Runs one examination of a remote address as a timed operation over four children: a TCP exam, an
 * exam monitor and two proxy examiners built from the con and udp probe settings. All of them
 * report to one ProxyWaiter sink, whose close task is registered on this operation. doStart starts
 * each child, hooks the same wakeup runnable onto it, and then schedules an ExamCompletion. Static
 * accessors expose state, completion and readiness to other classes in the package.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.TimedOperation;

/**
 * Runs the exam operations for a remote address in parallel and combines their results.
 */
public final class SessionController extends TimedOperation
  {
  private final ScheduleableRunnable sink;
  final Address address;
  private int state;
  private final ProxyExaminer2 firstStream;
  private final ExamMonitor monitor;
  private final ProxyExaminer2 secondStream;
  private final TcpExamOperation primaryWorker;


  SessionController(final SyncTSComponent component, final ProbeConfig con, final ProbeConfig udp, final Address remote)
    {
    super(component);
    address = remote;
    sink = new ProxyWaiter(this, component, new ProxyExamAbortTask(this));
    addRunnable(prirono.util.RunnableFactory.closeTask(sink));
    primaryWorker = new TcpExamOperation(component, remote, sink);
    addChild(primaryWorker);
    monitor = new ExamMonitor(component, address);
    addChild(monitor);
    firstStream = new ProxyExaminer2(con, remote, sink);
    addChild(firstStream);
    secondStream = new ProxyExaminer2(udp, remote, sink);
    addChild(secondStream);
    }


  @Override
  protected void doStart()
    {
    if (isShutDown())
      return;
    // state is 3 while the TCP worker starts and 4 after it; starting the remaining children
    // leaves it unchanged.
    state = 3;
    primaryWorker.start();
    primaryWorker.addRunnable(wakeup);
    ++state;
    monitor.start();
    monitor.addListener(wakeup);
    firstStream.start();
    firstStream.addRunnable(wakeup);
    secondStream.start();
    secondStream.addRunnable(wakeup);
    component.runSoon(new ExamCompletion(this));
    }


  /**
   * One wakeup instance is shared by all children, so each of them triggers the same ExamWakeup.
   */
  private final Runnable wakeup = new ExamWakeup(this);


  private boolean isStateReady()
    {
    // Ready only when the TCP worker supports all of 8, 9 and 10 and the monitor reports ready.
    if (primaryWorker.supports(8) && primaryWorker.supports(9)
        && primaryWorker.supports(10) && monitor.isReady())
      return true;
    return false;
    }


  /**
   * -1 means not yet read; the first getStartTime call fixes the value from component.now() for
   * all later calls.
   */
  private long cachedTime = -1;


  public long getStartTime()
    {
    if (cachedTime != -1)
      return cachedTime;
    return cachedTime = component.now();
    }


  ProxyResult createState(final boolean done)
    {
    ProxyResult ri1;
    ri1 = new ProxyResult(primaryWorker, firstStream, secondStream, monitor, getStartTime());
    // A finished exam has reparse applied to its result.
    if (done)
      ri1 = ri1.reparse();
    return ri1;
    }


  static int getState(final SessionController o)
    {
    return o.state;
    }


  static void setState(final SessionController o, final int k)
    {
    o.state = k;
    }


  static boolean checkLimit(final SessionController o, final int i)
    {
    return o.complete(i);
    }


  static boolean allReady(final SessionController o)
    {
    return o.isStateReady();
    }

  }
