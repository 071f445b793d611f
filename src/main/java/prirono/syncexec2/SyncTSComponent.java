package prirono.syncexec2;

import prirono.AbstractSettings;
import prirono.Assert;
import prirono.Clock;
import prirono.Context;
import prirono.ComponentHandle;
import prirono.CompoundName;
import prirono.Encoder;
import prirono.Log;
import prirono.OctoThread;
import prirono.PipeWrapper;
import prirono.ProtocolMarker;
import prirono.SocketSystem;
import prirono.StatsScope;
import prirono.TaskScheduler;
import prirono.TimeSource;
import prirono.Waitable;
import prirono.platform.PlatformInfo;
import prirono.collections.util.CircularArrayList;
import prirono.collections.util.Comparators;
import prirono.collections.util.HashMap;
import prirono.collections.util.LinkedOrderedMap;
import prirono.util.AttributeParser;
import prirono.util.CharArrayBuilder;
import prirono.util.CountingGate;
import prirono.util.DateFormatter;
import prirono.util.LevelArray;
import prirono.util.Listener;
import prirono.util.RunnableFactory;
import prirono.util.TimeFormat;

/**
 * Single-threaded task component. Most methods must run on the worker thread; other threads reach
 * it only through scheduleFromAnyThread, which locks timeSource.
 */
public final class SyncTSComponent extends ShutdownHandler implements Clock, TimeSource, TaskExecutor
{
  
  final Listener runnableQueue = new Listener(true);
  
  /**
   * The delayed tasks, mapped to the time they are scheduled to run at.
   */
  final LinkedOrderedMap delayedTasks = new LinkedOrderedMap(Comparators.LONG_ORDER);
  
  /**
   * The environment, which settings to use.
   */
  final AbstractSettings environment;

  /*
   * The readyTasks list is used for tasks scheduled directly from the working thread.
   */
  final CircularArrayList readyTasks = new CircularArrayList(16);
  
  /**
   * Similar to the readyTasks list, but accessed thread safe.
   */
  final CircularArrayList threadSafeTasks = new CircularArrayList(16);

  /**
   * Levels 0 to 3 are filled by scheduleWithPriority; priorities of 4 and above go to
   * lowPriorityTasks.
   */
  final LevelArray prioritizedTasks = new LevelArray(5);
  final CircularArrayList lowPriorityTasks = new CircularArrayList(0);

  long sliceCount;
  /**
   * The clock polled for the octotime.
   */
  Encoder clock;
  /**
   * The time of the last time slice.
   */
  long now;

  final ComponentClock timeSource;

  /**
   * Tasks are never scheduled at or before this time.
   */
  long minScheduleTime;

  /**
   * The stuff below is used for octotime. 
   */
  long lastOctoTime=-1, octoTime=-1;
  
  private ExecutionListener idler;

  int priority;

  /**
   * The actual executor used for this timer.
   */
  
  Startable executor;

  /**
   * The worker thread.
   **/

  OctoThread workerThread;
  
  PipeWrapper tracker = null;
  
  prirono.ThrottleControl sliceStat, startStat, taskStat;
  
  boolean closing            = false;
  boolean immortal           = false;
  boolean finished           = false;

  final HashMap handles;

  String label;
  final Watchdog lifecycle;
  
  private final SyncConstants parent;
  private final CompoundName factory;

  private int pauseCount = 0;
  private long taskStart;

  private TimeAccounting scheduledTimer;
  private boolean pendingIdle;
  
  private ErrorListener listener = new RuntimeErrorHandler( this );

  private SocketSystem scheduler;
  private ComponentHandle contextService;
  public final String name;

  /*
   * members related to the watchdog
   */
  private static final Waitable allComponentsKey = Waitable.create("SyncTSComponent.allComponents");
  /**
   * Static and shared by every component; it is reached through getAllComponents and guarded by
   * allComponentsKey.
   */
  private static final HashMap allComponents = new HashMap();
  
  /**
   * One gate shared by all components, created with a count of 1.
   */
  private static final CountingGate slowTaskPool = new CountingGate(1);
  
  boolean claimsIdle = false;
  
  long sliceTotal = 0;
  
  long slices     = 0;
  
  /**
   * Number of tasks attempted to start.
   */
  
  long tasksStarted = 0;
  
  /*
   * used for detection of busy loops
   */
  
  private final boolean watchdogKills;
  Runnable lastStarted = null;
  private long lastSlices = -1, slicesAtCheck, tasksAtCheck;
  int logBudget = 0;
  
  /**
   * if current thread is syncts thread.
   * returns true if on thread
   *         false if not on thread
   */
  
  public boolean isOnWorkingThread()
  {
    if ( OctoThread.current() == workerThread )
      return true;
    else return false;
  }
  
  public void assertWorkingThread()
  {
    if ( !isOnWorkingThread() )
      reportWrongThread( null );
  }
  
  /**
   * Only logs and never throws; the thread check is repeated, so it can be called unconditionally.
   */
  public void reportWrongThread( Object blockedTask )
  {
    if ( !isOnWorkingThread() )
      Log.log( "Wrong working thread '" + OctoThread.currentThreadName() + "' for " + blockedTask + " in synctscomponent " + this,
               5, "syncts" );
  }

  @Override
  public void handleStopped(Signal what)
  {
    // setStatus returns the prior state, so only the first stop acts. 10003 is the state set by
    // the constructor before start; with no worker running yet, the result is completed inline
    // instead of queued.
    final int priorstate = setStatus(10007);
    
    if (!StatusCodes.isTerminal(priorstate) && priorstate != 10007)
    {
      Log.log(this+" was stopped", 15, "syncts");
      
      if( priorstate == 10003) complete(what);
      else  scheduleFromAnyThread( new MainDispatchRunnable( this, what ) );
    }
  }

  public CompoundName getFactory()
  {
    return this.factory;
  }

  public AbstractSettings getEnvironment()
  {
    return environment;
  }

  public long getTime()
  {
    assertWorkingThread();
    return now;
  }
  
  public int getTimeAsInt()
  {
    // Needs no thread check, but keeps only the low 32 bits of now.
    return (int)now;
  }
  
  private long updateTime()
  {
    now = timeSource.readTime();
    // Clears the cached timestamp, so the next getTimestamp reads the clock again.
    octoTime = -1;
    return now;
  }
  
  public long getCurrentTime()
  {
    assertWorkingThread();
    return updateTime();
  }
  
  public long readClock()
  {
    return timeSource.readTime();
  }
  
  public long getTimestamp()
  {
    assertWorkingThread();
    // The timestamp is cached until the next updateTime, and every call in between returns the
    // same value.
    if ( octoTime < 0 )
      octoTime = clock.getTimestamp();
    
    // A backwards step is only logged; the value is still returned and becomes the new baseline.
    if ( octoTime < lastOctoTime )
    {
      CharArrayBuilder sb = new CharArrayBuilder();
      sb.appendText( "Octotime went backwards from: " + DateFormatter.toDateTimeString( lastOctoTime )+ " (" + lastOctoTime + ") to: "
              +DateFormatter.toDateTimeString( octoTime ) + "(" + octoTime + ")");
      clock.describeLogging(sb);
      Log.log(sb, 5, "syncts");
    }
    lastOctoTime = octoTime;
    return octoTime;
  }
  
  public boolean isReady()
  {
    return clock.isReady();
  }
  
  public boolean isIdle()
  {
    return clock.isEnabled();
  }

  private void markStopping()
  {
    assertWorkingThread();
    closing = true;
  }

  public Runnable getLastTask()
  {
    return lastStarted;
  }
  
  public void addImmediate(Runnable runnable)
  {
    assertWorkingThread();
    runnableQueue.addListener(runnable);
  }
  
  public void addToFront( Runnable runnable )
  {
    assertWorkingThread();
    runnableQueue.addListener(runnable);
  }
  
  /**
   * Wraps the task and hands it to the executor.
   */

  public void scheduleWithHandle(HandledTask task)
  {
    assertWorkingThread();
    final Runnable R = RunnableFactory.wrap(task, executor);
    addReady( R );
    task.setCanceller(RunnableFactory.createCancel(executor, R));
  }

  private void recordStats()
  {
    sliceStat.setTotal(slices);
    startStat.setTotal(sliceTotal);
    taskStat.setTotal(tasksStarted);
  }

  /**
   * returns true if the component is immortal or finished.
   */

  public boolean isShuttingDown()
  {
    return immortal || finished;
  }
  
  public void start(Startable parent)
  { 
    if (setStatus( 10000 ) != 10003 )
    {
      Log.log(this + " is started twice or shutdown already: " +
          describeStatus(), 5, "syncts");
    }
    else
    {
      clock = environment.getTimeSource();

      this.executor = parent;
      this.mainHub = parent;
      
      workerThread = new SliceWorker(this);

      // The worker starts only if shutdown blocking was registered for this component.
      if ( blockShutdown( this ) )
      {
        workerThread.start();
      }
    }
    
  }
  
  public boolean isStarted()
  {
    return statusCode != 10003;
  }
  
  public void shutdown()
  {
    stop(new ShutdownSignal(this,this));
  }

  public void makeImmortal()
  {
    immortal = true;
  }

  @Override
  protected Object adjustResult(int newstate, Object arg)
  {
    if (immortal) Log.log(this + " should be immortal but shuts down now with " + arg, 5, "syncts");
      
    // The executor is null until start, so its shutdown is queued only for a started component.
    if( executor != null )
      scheduleFromAnyThread(RunnableFactory.createShutdown(executor));
    
    return super.adjustResult(newstate, arg);
  }

  /**
   * Removes the Runnable's instance from the queue if running the Runnable is
   * still pending.
   */

  public boolean removeDelayed(Runnable runnable)
  {
    return delayedTasks.removeKey(runnable) != null;
  }

  public boolean isDelayed(Runnable runnable)
  {
    return delayedTasks.containsKey(runnable);
  }
  
  /**
   * Returns the scheduled execution time of the Runnable, or Long.MAX_VALUE if the
   * Runnable is not queued.
   */

  public long getScheduledTime(Runnable runnable)
  {
    // Long.MAX_VALUE marks "not queued", so it compares later than any real time.
    Long t = (Long)delayedTasks.get(runnable);
    return t == null ? Long.MAX_VALUE : t.longValue();
  }

  public Runnable wrapTask(Runnable runnable)
  {
    return new ScheduleRunnable(this, runnable);
  }
  
  public void scheduleAt(long time, int defaultOffset, Runnable runnable)
  {
    assertWorkingThread();
    // The time is at least now+defaultOffset and strictly after minScheduleTime. With now=100,
    // offset 5 and time 50, the result is 105; if minScheduleTime is 110, it becomes 111.
    time = Math.max(time, now+defaultOffset);
    if (time <= minScheduleTime) time = minScheduleTime + 1;
    delayedTasks.removeKey(runnable);
    delayedTasks.putEntry(runnable, new Long(time));
  }
  
  /**
   * Schedules the Runnable to run after the specified delay. Negative delay is
   * interpreted as 0(zero).
   */

  public void scheduleAfter(long delay, Runnable runnable)
  {
    assertWorkingThread();
    
    // 30 days is 2,592,000,000 ms; longer delays fail Assert.check.
    if (delay > 30*24*60*60*1000L)
      Assert.check(false,"Attempt to schedule with a delay of " + TimeFormat.formatDetailed(delay));
    
    if (delay < 0) delay = 0;
    long time = now + delay;
    if (time <= minScheduleTime) time = minScheduleTime + 1;
    delayedTasks.removeKey(runnable);
    delayedTasks.putEntry(runnable, new Long(time));
  }
  
  /**
   * Schedules the Runnable to run after the specified delay, but only if it is not
   * already scheduled earlier. If the Runnable is already scheduled here sooner,
   * then return with no schedule change.
   */
  public void scheduleIfEarlier( long delay, Runnable task )
  {
    assertWorkingThread();
    
    if( delay < 0 ) delay = 0;
    long time = now + delay;
    if (time <= minScheduleTime) time = minScheduleTime + 1;
    
    Long prev = (Long)delayedTasks.get(task);
    // Only moves a task earlier; an equal or earlier existing time is kept.
    if ( prev == null || prev > time )
    {
      delayedTasks.removeKey( task );
      delayedTasks.putEntry( task, new Long(time) );
    }
    
  }
  
  public Runnable wrapGuarded(Runnable runnable)
  {
    return new HandleRunnable( this, runnable );
  }

  public void addReady( Runnable runnable )
  {
    assertWorkingThread();
    // runSlice sets logBudget to 10 after a busy loop, so up to the next ten schedulings are
    // logged.
    if (logBudget > 0)
    {
      Log.log("Scheduling " + runnable + " in " + name, 148, "syncts");
      --logBudget;
    }
    readyTasks.add( runnable );
  }

  public void scheduleWithPriority( int priority, Runnable runnable )
  {
    Assert.notNull(runnable);
    assertWorkingThread();
    if (logBudget > 0)
    {
      Log.log("Scheduling " + runnable + " in " + name, 148, "syncts");
      --logBudget;
    }
    // A negative priority goes to the ready list; 0 to 3 go to the level array; 4 and above go to
    // the low-priority tail.
    if( priority < 0 )
      readyTasks.add( runnable );
    else if( priority < 4 )
      prioritizedTasks.push( priority, runnable );
    else
      lowPriorityTasks.addLast( runnable );
  }

  public boolean scheduleFromAnyThread( Runnable runnable )
  {
    // On the worker thread the unsynchronized ready list is used; other threads must take the
    // timeSource lock.
    if( isOnWorkingThread() )
    {
      addReady( runnable );
      return true;
    }
    else
    {
      if (logBudget > 0)
      {
        Log.log("Scheduling(MT) " + runnable + " in " + name, 148, "syncts");
        --logBudget;
      }
      
      boolean wake;
      synchronized( timeSource )
      {
        // After close the runnable is dropped and false is returned, so callers can tell it will
        // never run.
        if (isClosed())
        {
          Log.log("Someone did a scheduleMT after "+this+" is shutdown: " + runnable, 10, "syncts");
          return false;
        }

        threadSafeTasks.add( runnable );
        // The wake result is used only to decide whether to log.
        wake = idler.wake(timeSource);
      }
      if (wake)
        Log.log("Scheduled(MT) " + runnable + " in " + name, 148, "syncts");
      
      return true;
    }
  }

  public DisposableRunnable newRunnableTask( Runnable target )
  {
    return new InvokeRunnable( this, target );
  }
 
  
  public void scheduleCallback( boolean localTimer, TaskScheduler timerService, DisposableRunnable task )
  {
    ConditionalRunnable conditional = new ConditionalRunnable( this, task );
    ScheduledCallback callback = new ScheduledCallback( this, timerService, conditional, task );
    
    // The callback is queued only if the task was accepted.
    if( addRunnable( task ) )
    {
      scheduleFromAnyThread( callback );
    }
  }
  
  public ShutdownComponent getOrCreateHandle( OperationFactory op )
  {
    this.assertWorkingThread();
    
    ShutdownComponent obj = (ShutdownComponent)handles.get( op );
    
    // A missing or invalid handle is rebuilt, except while closing, when null is returned. A null
    // from createOperation is not cached, so the next call tries again.
    if( obj == null || obj.isShutdown() )
    {
      if( closing )
        return null;
      
      obj = op.createOperation( this );
      
      if( obj != null )
        handles.put( op, obj );
    }
    return obj;
  }
  
  private SyncTSComponent( AbstractSettings environment, String name, int priority, ComponentClock clock, CompoundName caller )
  {
    // One clock object serves as the shutdown handler base, the time source, the idler and the
    // lock for cross-thread scheduling.
    super( clock );
    this.timeSource = clock;
    this.idler = clock;
    
    this.priority = priority;
    this.environment = environment;
    
    this.name = name;

    this.handles = new HashMap(5);

    parent = null;
    factory = caller;

    setStatus(10003);
    
    // The watchdog may kill a thread unless the WatchdogKillsProgram attribute is false.
    this.watchdogKills = AttributeParser.getBooleanAttribute(environment.getConfig(), "WatchdogKillsProgram",true);
    
    lifecycle = Watchdog.attach(this);
  }
  
  /**
   * 
   * @param environment
   * @param name
   * @param priority
   * @param clock can be null
   * @param factory can be null
   * @return
   */
  
  public final static SyncTSComponent create( AbstractSettings environment, String name, int priority, ComponentClock clock, CompoundName factory )
  {
    if (clock == null) clock = new DefaultComponentClock( environment );
    if (factory == null) factory = environment.getIdentity().withPart(5,name);
    
    return new SyncTSComponent( environment, name, priority, clock, factory );
  }
  
  public final static SyncTSComponent create( AbstractSettings environment, String name, int priority )
  {
    return create(environment,name,priority, null, null );
  }

  public final static SyncTSComponent create( AbstractSettings environment, String name, int priority, CompoundName caller )
  {
    return create(environment,name,priority, null, caller );
  }

  public StatsScope getExposedState()
  {
    return  tracker;
  }

  public SocketSystem getTimerService()
  {
    // Created on first call and reused afterwards.
    if( scheduler == null )
    {
      scheduler = new SocketSystem( environment.getConnectionManager(), this );
    }
    return scheduler;
  }

  public ComponentHandle getContextServiceLazy()
  {
    if( contextService == null )
    {
      contextService = new ComponentHandle( environment.getContextFactory(), this );
      // A handle created after close is closed at once, so it does not outlive the component.
      if (isClosed()) contextService.close();
    }
    return contextService;
  }

  /**
   * Watchdog check, run every millis ms. It returns false before start. If sliceTotal has not
   * moved since the last check, that counts as a busy strike. It returns true unless the worker
   * claims to be idle.
   */
  boolean runSlice( int millis, boolean checkBusy)
  {
    if( statusCode == 10003 || workerThread == null ) return false;
    
    synchronized( timeSource )
    {

      if( checkBusy && sliceTotal == lastSlices )
      {
        Throwable cause = null;
        String stackTrace = workerThread.getStackTrace();
        
        Log.log (this + " seems to be busy looping.\n" + 
                  (slices -slicesAtCheck) + " slices in last " + millis + " ms.\n" +
                  (tasksStarted -tasksAtCheck) + " tasks started in last " + millis + " ms.\n" +(
                      claimsIdle ? "Working thread claims to be idling\n" : "" ) +
                   "Idler is " + idler + "\n" + 
                   "Last task started is " + lastStarted + (
                  (stackTrace == null) ? 
                  "" :
                    "\n"+stackTrace+"\n" +
                    "(Deobfuscation file: android-sdk-131001A@head.map)" ),
                  12, "syncts");
        
        logBudget = 10;
        
        // Strikes keep counting past 3, so this fires once per busy streak. With no tasks started,
        // threads are dumped and the thread is killed; otherwise it is killed only if
        // watchdogKills is set.
        if( ++busyLoopStrikes == 3 )
        {
          if( tasksStarted == tasksAtCheck )
          {
            Log.log ( "Watchdog detected an error, so here are all threads:\n" + PlatformInfo.getSystemInfo(),
                15, "syncts" );
          }

          if( tasksStarted == tasksAtCheck || watchdogKills )
          {
            if( cause != null )
            {
              throw rethrow( cause );
            }
            else if(  stackTrace == null )
            {
              throw new RuntimeException( "Watchdog killed a thread, but no stack trace is available" );
            }
            else
            {
              // keep only the first frame of the stack trace
              int p = stackTrace.indexOf( "\n\tat @+" );
              if( p < 0 )
                p = stackTrace.indexOf( "\n\tat " );
              if( p >= 0 )
                stackTrace = stackTrace.substring( p + 1 );
              if( stackTrace.startsWith( "\n" ) )
              {
                stackTrace = stackTrace.substring( 1 );
              }
              p = stackTrace.indexOf( '\n' );
              if( p > 0 )
                stackTrace = stackTrace.substring( 0, p );
              throw new RuntimeException( "Watchdog killed a thread which was last seen\n   "+stackTrace
                  +"\n"+
                  "(Deobfuscation file: android-sdk-131001A@head.map)" );
            }
          }
          else
          {
            Log.log( this + " seems to be overburdened", 5, "syncts" );
          }
        }
      }
      else
      {
        // Any progress resets the streak.
        busyLoopStrikes  = 0;
      }
      
      // These counts are the baselines that the next check compares against.
      lastSlices = sliceTotal;
      slicesAtCheck = slices;
      tasksAtCheck = tasksStarted;
      
      // An idle worker is woken so it reports progress before the next check.
      if( claimsIdle )
        idler.wake(timeSource);
      return !claimsIdle;
    }
  }
  
  public long now()
  {
    return getTime();
  }

  public long nowMillis()
  {
    return getTime();
  }

  public void checkThread()
  {
    assertWorkingThread();
  }

  /**
   * The current clock time, readable from any thread.
   */
  public long currentTime()
  {
    return readClock();
  }

  public long currentTimeMillis()
  {
    return readClock();
  }

  public TimeSource getTimeSource()
  {
    return this;
  }

  public SocketSystem getSocketSystem()
  {
    return getTimerService();
  }

  /**
   * The network context of the settings the component runs with.
   */
  public Context getContext()
  {
    return environment.getConnectionManager();
  }

  /**
   * Starts the component without a main object.
   */
  public void start()
  {
    start( null );
  }

  /**
   * Starts the component with its main object, which its worker starts.
   */
  public void startComponent( Startable main )
  {
    start( main );
  }

  public void schedule( long delay, Runnable runnable )
  {
    scheduleAfter( delay, runnable );
  }

  /**
   * Like scheduleAfter; a runnable due at once goes in at the priority instead.
   */
  public void scheduleAfter( long delay, int priority, Runnable runnable )
  {
    if( delay <= 0 )
      scheduleWithPriority( priority, runnable );
    else
      scheduleAfter( delay, runnable );
  }

  public void scheduleAt( long time, Runnable runnable )
  {
    scheduleAt( time, 0, runnable );
  }

  /**
   * The same as scheduleAt( time, defaultOffset, runnable ): at the time, but not before
   * defaultOffset from now.
   */
  public void schedule( long time, int defaultOffset, Runnable runnable )
  {
    scheduleAt( time, defaultOffset, runnable );
  }

  /**
   * Takes a delayed runnable off the schedule; the same as cancel.
   */
  public boolean remove( Runnable runnable )
  {
    return cancel( runnable );
  }

  /**
   * Takes a delayed runnable off the schedule; false if it was not scheduled.
   */
  public boolean cancel( Runnable runnable )
  {
    return removeDelayed( runnable );
  }

  public boolean cancelRunnable( Runnable runnable )
  {
    return cancel( runnable );
  }

  public boolean unschedule( Runnable runnable )
  {
    return cancel( runnable );
  }

  public boolean dropRunnable( Runnable runnable )
  {
    return cancel( runnable );
  }

  public boolean isScheduled( Runnable runnable )
  {
    return isDelayed( runnable );
  }

  /**
   * Runs the runnable soon on the worker thread; only the worker may call it.
   */
  public void enqueue( Runnable runnable )
  {
    addReady( runnable );
  }

  /**
   * Takes a runnable that enqueue put in off the queue again; false if it was not there.
   */
  public boolean dequeue( Runnable runnable )
  {
    assertWorkingThread();
    return readyTasks.removeElement( runnable );
  }

  /**
   * Runs the runnable on the worker thread; callable from any thread.
   */
  public void post( Runnable runnable )
  {
    scheduleFromAnyThread( runnable );
  }

  public void execute( Runnable runnable )
  {
    scheduleFromAnyThread( runnable );
  }

  /**
   * Runs a task and then the done runnable. With onWorker set both go to the worker thread, in
   * this order; otherwise the task may block and both run on a thread of their own.
   */
  public void execute( boolean onWorker, Runnable task, Runnable done )
  {
    if( onWorker )
    {
      scheduleFromAnyThread( task );
      scheduleFromAnyThread( done );
    }
    else
    {
      new BlockingTaskThread( this, task, done ).start();
    }
  }

  /**
   * Runs the runnable on the worker thread; false, without running it, once the component is
   * closed.
   */
  public boolean invoke( Runnable runnable )
  {
    return scheduleFromAnyThread( runnable );
  }

  public boolean invokeLater( Runnable runnable )
  {
    return scheduleFromAnyThread( runnable );
  }

  /**
   * Runs the runnable now if called on the worker thread, else on the worker thread soon.
   */
  public void invokeRunnable( Runnable runnable )
  {
    if( isOnWorkingThread() )
      runnable.run();
    else
      scheduleFromAnyThread( runnable );
  }

  /**
   * Runs the runnable on the worker once the component shuts down.
   */
  public boolean addShutdownRunnable( Runnable runnable )
  {
    return addRunnable( newRunnableTask( runnable ) );
  }

  /**
   * Like addShutdownRunnable, but false, without running it, once the shutdown hooks have run.
   */
  public boolean addShutdownHook( Runnable runnable )
  {
    if( isDone() )
      return false;
    return addRunnable( newRunnableTask( runnable ) );
  }

  /**
   * Notes that the operation runs on this component, for the trace after a busy loop.
   */
  public void registerOperation( ComponentOperation operation )
  {
    if( logBudget > 0 )
    {
      Log.log( "Operation " + operation + " in " + name, 148, "syncts" );
      --logBudget;
    }
  }

  /**
   * The runnable as this component runs it: on the worker thread, whichever thread calls it.
   */
  public DisposableRunnable wrap( Runnable runnable )
  {
    return newRunnableTask( runnable );
  }

  /**
   * A runnable that takes the runnable off the schedule.
   */
  public Runnable cancellation( Runnable runnable )
  {
    return wrapTask( runnable );
  }

  public void runSoon( Runnable runnable )
  {
    addReady( runnable );
  }

  public void runLater( int delay, Runnable runnable )
  {
    scheduleAfter( delay, runnable );
  }

  /**
   * The time of the current slice.
   */
  public long currentTick()
  {
    return getTime();
  }

  /**
   * True once the octotime clock is ready.
   */
  public boolean hasTime()
  {
    return isReady();
  }

  /**
   * The octotime clock; null before start.
   */
  public Encoder getClock()
  {
    return clock;
  }

  /**
   * True while the component traces what it does, as it does after a busy loop.
   */
  public boolean isDebugging()
  {
    return logBudget > 0;
  }

  public String status()
  {
    return describeStatus();
  }

  public ShutdownComponent getOperation( OperationFactory factory )
  {
    return getOrCreateHandle( factory );
  }

  /**
   * The runnable as this component runs it: on the worker thread, whichever thread calls it.
   */
  public Runnable ownerOf( Runnable runnable )
  {
    return newRunnableTask( runnable );
  }

  @Override
  public String toString()
  {
    return "component '" + name + "'";
  }

  static boolean isPendingIdle( SyncTSComponent component )
  {
    return component.pendingIdle;
  }

  static boolean testStatusOf( SyncTSComponent component, int status )
  {
    return component.testStatus( status );
  }

  static void setPendingIdle( SyncTSComponent component, boolean value )
  {
    component.pendingIdle = value;
  }

  static void markStopping( SyncTSComponent component )
  {
    component.markStopping();
  }

  static long updateTime( SyncTSComponent component )
  {
    return component.updateTime();
  }

  static ExecutionListener getIdler( SyncTSComponent component )
  {
    return component.idler;
  }

  static long getTaskStart( SyncTSComponent component )
  {
    return component.taskStart;
  }

  static int getPauseCount( SyncTSComponent component )
  {
    return component.pauseCount;
  }

  static void setTaskStart( SyncTSComponent component, long value )
  {
    component.taskStart = value;
  }

  static TimeAccounting getScheduledTimer( SyncTSComponent component )
  {
    return component.scheduledTimer;
  }

  static ComponentHandle getContextService( SyncTSComponent component )
  {
    return component.contextService;
  }

  static void setWorkerIdle( SyncTSComponent component, boolean value )
  {
    component.workerIdle = value;
  }

  static boolean isWorkerIdle( SyncTSComponent component )
  {
    return component.workerIdle;
  }

  static ErrorListener getListener( SyncTSComponent component )
  {
    return component.listener;
  }

  static Waitable getAllComponentsKey()
  {
    return allComponentsKey;
  }

  static HashMap getAllComponents()
  {
    return allComponents;
  }

  static CountingGate getSlowTaskPool()
  {
    return slowTaskPool;
  }

  static CompoundName getFactory( SyncTSComponent component )
  {
    return component.factory;
  }

  static void recordStats( SyncTSComponent component )
  {
    component.recordStats();
  }

  static void setScheduledTimer( SyncTSComponent component, TimeAccounting timer )
  {
    component.scheduledTimer = timer;
  }

  static boolean complete( SyncTSComponent component, CompletionResult result )
  {
    return component.complete( result );
  }

  static boolean finishWith( SyncTSComponent component, CompletionResult result )
  {
    return component.complete( result );
  }

  static boolean shutdownWithStatus( SyncTSComponent component, int code )
  {
    return component.complete( Reasons.reasonFor( code ) );
  }

  static boolean hadRuntimeException( SyncTSComponent component )
  {
    return component.hadRuntimeException;
  }

  static void setHadRuntimeException( SyncTSComponent component, boolean value )
  {
    component.hadRuntimeException = value;
  }

  /**
   * Makes the worker leave its loop at once, without the exit steps.
   */
  static void exitNow( SyncTSComponent component )
  {
    synchronized( component.timeSource )
    {
      component.finished = true;
      component.idler.wake( component.timeSource );
    }
  }

  static long nextClockCheck( SyncTSComponent component )
  {
    return component.nextClockCheck;
  }

  static void setNextClockCheck( SyncTSComponent component, long value )
  {
    component.nextClockCheck = value;
  }

  static int clockCheckInterval( SyncTSComponent component )
  {
    return component.clockCheckInterval;
  }

  // rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T
  {
    // The unchecked cast lets checked throwables escape without a throws clause. The return type
    // lets callers write "throw rethrow(x)".
    throw (T) thrown;
  }
  
  private int busyLoopStrikes = 0;

  /**
   * The main object started by start, which stop signals are dispatched to; null without one.
   */
  Startable mainHub;

  /**
   * False once the worker has crashed or a task has thrown.
   */
  boolean active = true;
  boolean failed = false;
  private boolean hadRuntimeException = false;

  /**
   * The clock is read again once tasksStarted reaches nextClockCheck; a slice advances it by
   * clockCheckInterval tasks.
   */
  private long nextClockCheck = 0;
  private final int clockCheckInterval = 1;

  /**
   * When the low priority tasks were last moved to the ready levels.
   */
  long lastDeferredFlush = 0;

  private boolean workerIdle = false;

  private ProtocolMarker errorSink = null;

  /**
   * The component whose worker runs the calling thread, or null on any other thread.
   */
  public static SyncTSComponent current()
  {
    synchronized (allComponentsKey)
    {
      return (SyncTSComponent) allComponents.get(Thread.currentThread());
    }
  }
}
