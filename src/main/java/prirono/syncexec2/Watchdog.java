/*
 * Single shared watchdog thread, created on the first attach, that repeatedly calls runSlice on
 * each registered component. Each round copies the watched set under monitor2, runs the slices,
 * and remembers a component that returns true as the suspect. It then waits six 5000 pauses. If
 * the round ends without a suspect, the thread sleeps on monitor2 until wakeWith notifies it.
 * Components join through attach, which honours the UseWatchdogThread setting. On shutdown, a
 * WatchdogDetach runnable is added to their shutdown runnables.
 */
package prirono.syncexec2;

import prirono.Clock;
import prirono.Log;
import prirono.NodeType;
import prirono.OctoThread;
import prirono.SequencedId;
import prirono.Waitable;
import prirono.collections.util.InsertionOrderSet;
import prirono.util.AttributeParser;
import prirono.util.xml.XmlNodeBase;

/**
 * A watchdog thread.
 * 
 * <p>
 * note: 
 * <ul>
 * <li>it is only allocated when a component asks for it.
 * </ul>
 * 
 */
public final class Watchdog extends OctoThread
  {
  /**
   * Lock for the watched set and the sleep and wake handshake; the thread also waits on it when it
   * has nothing to do.
   */
  final Waitable                   monitor2                           = Waitable.create( this);                      // > SYNC
  final InsertionOrderSet          watched                            = new InsertionOrderSet();
  private boolean                  sleeping                           = false;
  private SyncTSComponent          suspect;
  private final Clock              clock                              = new SequencedId();
  
  /**
   * Process-wide instance, created lazily under instanceLock.
   */
  private static Watchdog          instance;
  private static final Waitable    instanceLock                       = Waitable.create("WatchdogThread creation");
  
  @Override
  public void runTask()
    {
    int counter = 0;
    SyncTSComponent lastActiveComp = null;
    for (;;)
      {
      // belated is false on the first round and after a clock jump, true on regular rounds; it is
      // passed to every runSlice of the round.
      boolean belated = false;
      long lastTime = clock.now();
      pause( 300L);
      
      loop1: for (;;)
        {
        final String lastActiveName = lastActiveComp != null ? " (" + lastActiveComp.name + " has been active)" : "";
        Log.log( "Watchdog thread walks its round" + lastActiveName, 100, "watchdog");
        Object[] watchedElements;
        synchronized( monitor2)
          {
          watchedElements = watched.keys();
          }
        long time = clock.now();
        // elapsed is the clock difference since the previous round, cast to int. On the first
        // round it covers the initial 300 pause.
        int elapsed = (int) (time - lastTime);
        
        /*
         * Gather suspects
         */
        for (int i=0; i < watchedElements.length; ++i)
          {
          SyncTSComponent component = (SyncTSComponent) watchedElements[i];
          // Several components may return true; only the last one in the copied order stays the
          // suspect.
          if( component.runSlice( elapsed, belated))
            {
            suspect = component;
            }
          }
        lastTime = time;
        belated = true;
        // Six 5000 pauses make a regular round about 30000 long, matching the round length used to
        // realign after a jump.
        for (int ii = 0; ii < 6; ++ii)
          {
          long sleep_start = time;
          pause( 5000L);
          time = clock.now();
          // A single 5000 pause that takes over 6666 counts as a jump. The thread waits out the
          // rest of a 30000 round counted from lastTime, or 300 if 300 or less remains, and
          // restarts the round. Example: lastTime 0 and time 12000 give remaining 18000.
          if( time - sleep_start > 6666L)
            {
            // the clock jumped, so the next round is not judged on the elapsed time
            belated = false;
            long remaining = lastTime + 30000L - time;
            if( remaining > 300L)
              {
              pause( remaining);
              continue loop1;
              }
            pause( 300L);
            continue loop1;
            }
          }
        synchronized( monitor2)
          {
          lastActiveComp = suspect;
          suspect = null;
          // A suspect resets counter. Without one, ++counter >= 0 holds for any non-negative
          // counter, so the thread sleeps. The break then leaves the round loop, and the outer
          // loop pauses 300 before starting afresh.
          if( lastActiveComp != null)
            {
            counter = 0;
            }
          // if nothing has come meanwhile go to sleep.
          else if( (++counter) >= 0)
            {
            Log.log( "Watchdog thread is bored and goes to sleep", 100, "watchdog");
            sleeping = true;
            monitor2.waitForever();
            sleeping = false;
            break;
            }
          }
        }
      }
    }

  /**
   * Reports a component as active and wakes the watchdog if it sleeps.
   */
  boolean wakeWith(SyncTSComponent component)
    {
    // Returns false, without locking or waking anything, while a suspect is already pending.
    if( suspect != null)
      {
      return false;
      }
    synchronized( monitor2)
      {
      suspect = component;
      // Both branches return true. The waiter is notified only if the thread is actually sleeping.
      if( sleeping)
        {
        Log.log("Watchdog thread awakened by " + component, 100, "watchdog");
        monitor2.notifyOneWaiter();
        return true;
        }
      return true;
      }
    }

  private void register( SyncTSComponent component)
    {
    synchronized( monitor2)
      {
      watched.add( component);
      }
    
    // A WatchdogDetach runnable is added to the component's shutdown runnables, outside the
    // monitor2 lock.
    component.addShutdownRunnable( new WatchdogDetach( this, component));
    }

  Watchdog()
    {
    super( "watchdog");
    }

  public static Watchdog attach( SyncTSComponent component)
    {
    XmlNodeBase element = component.getEnvironment().getConfig();
    // UseWatchdogThread defaults to true unless the config node type is LIGHT, EMBEDDED or
    // PASSIVE. When it is false, no thread is created and null is returned.
    boolean attach = AttributeParser.getBooleanAttribute(element, "UseWatchdogThread", element.getName3() != NodeType.LIGHT && element.getName3() != NodeType.EMBEDDED && element.getName3() != NodeType.PASSIVE);
    if (!attach)
      {
      return null;
      }
    synchronized( instanceLock)
      {
      // Creation and start happen once, under instanceLock. Later attaches reuse the same thread
      // and only register the component.
      if (instance == null)
        {
        instance = new Watchdog();
        instance.start();
        }
      }
    
    instance.register( component);
    return instance;
    }
  }
