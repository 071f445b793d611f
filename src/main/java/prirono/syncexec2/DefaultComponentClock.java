package prirono.syncexec2;

import prirono.AbstractSettings;
import prirono.Log;
import prirono.Waitable;

/**
 * The clock a component gets when none is given: it reads the monotonic time of the settings,
 * and its worker waits on it until the timeout passes or another thread wakes it.
 */
public final class DefaultComponentClock extends ComponentClock
{
  private final AbstractSettings environment;
  /**
   * A wake came in that no wait has consumed yet. Guarded by the monitor.
   */
  private boolean woken = false;
  /**
   * A thread is waiting. Guarded by the monitor.
   */
  private boolean waiting = false;

  public DefaultComponentClock( AbstractSettings environment )
  {
    this.environment = environment;
  }

  public long readTime()
  {
    return environment.currentTimeMillis();
  }

  /**
   * Waits at most milliSeconds (0: without limit) unless a wake is pending; true if it was woken
   * rather than timed out. The caller holds the monitor.
   */
  public boolean handleEventWithDelay( Waitable monitor, long milliSeconds )
  {
    synchronized( monitor )
    {
      if( !woken )
      {
        waiting = true;
        try
        {
          monitor.waitFor( milliSeconds < 0 ? 0 : milliSeconds );
        }
        finally
        {
          waiting = false;
        }
      }
      final boolean wasWoken = woken;
      woken = false;
      return wasWoken;
    }
  }

  /**
   * Called after a wait that was not ended by a wake.
   */
  public void handleTimeout( long milliSeconds )
  {
    Log.log( "Idle wait of " + milliSeconds + " ms in " + this + " timed out", 148, "syncts" );
  }

  /**
   * Waits without limit until woken.
   */
  public boolean handleEvent( Waitable monitor )
  {
    return handleEventWithDelay( monitor, 0 );
  }

  public void handleError( Throwable e )
  {
    Log.log( e, "Error while waiting in " + this, 5, "syncts" );
  }

  public boolean wake( Waitable monitor )
  {
    synchronized( monitor )
    {
      woken = true;
      if( waiting )
      {
        monitor.notifyAllWaiters();
        return true;
      }
      return false;
    }
  }

  @Override
  public String toString()
  {
    return "DefaultComponentClock(" + (waiting ? "waiting" : "busy") + ")";
  }
}
