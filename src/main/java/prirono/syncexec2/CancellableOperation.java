package prirono.syncexec2;

import prirono.Log;
import prirono.collections.util.IIterator;
import prirono.collections.util.InsertionOrderSet;

/**
 * An operation that schedules runnables on its component and unschedules
 * them once its shutdown starts.
 * 
 */
public abstract class CancellableOperation extends ShutdownHandler2 implements Startable {
   
  // runnables scheduled on the component by this operation
  private final InsertionOrderSet preventers      =  new InsertionOrderSet(7);
  private Runnable endRunnable;


  /**
   * Called when the operation is started.
   */
  protected void onStart()
  	{
	  
  	}
  
  
  
	@Override
	protected final Object adjustResult(int code, Object result) {
		// the shutdown happens, so nothing scheduled may run any more
		IIterator it = preventers.iterator();
		while (it.hasNext()) {
			Runnable r = (Runnable) it.next();
			component.unschedule( r);
		}
	    return super.adjustResult( code, result);
	  }
  
  public CancellableOperation(SyncTSComponent miller)
    {
    super( miller);
    // 10003 marks the not yet started state; see isStarted.
    setStatus( 10003);
    }

  /**
   * Run the runnable after the given timespan. This is just a convenient shorthand.
   */
  protected final void scheduleAfter( final long nano, final Runnable runnable)
   {
    if( this.isShutdown())
      {
      // never reschedule for later if operation is over
      return ;
      }
    preventers.add( runnable);
   component.scheduleAfter( nano, runnable);
   }
  
  protected final void scheduleAfter( final long nano, int priority, final Runnable runnable)
  {
   if( this.isShutdown())
     {
     // never reschedule for later if operation is over
     return ;
     }
   preventers.add( runnable);
   component.scheduleAfter( nano, priority, runnable);
  }
 
  /**
   * Run the runnable at the given time. This is just a convenient shorthand.
   * @param runnable 
   */
  protected final void scheduleAt( final long time, final Runnable runnable)
   {
    if( this.isShutdown())
      {
      // never reschedule for later if operation is over
      return ;
      }
    preventers.add( runnable);
    component.scheduleAt( time, runnable);
    }
  
  protected final void enqueue(Runnable runnable)
    {
  	component.enqueue( runnable);
    }
  
  protected final boolean dequeue(final Runnable r)
    {
    return component.dequeue( r);
    }
  
	protected final boolean unregisterRunnable(final Runnable r) {
		preventers.remove(r);
		return component.unschedule(r);
	}

  public final void scheduleEnd( int nano)
    {
    if( this.isShutdown())
      {
      // never reschedule for later if operation is over
      return ;
      }
    if( endRunnable == null)
      {
      endRunnable = this.deliverRunnable( Reasons.END);
      preventers.add( endRunnable);
      }
    // Reuses a single end runnable; later calls schedule the same one again.
    component.scheduleAfter( (long) nano, endRunnable);
    }
  
  //---------------------------------------------------- Interface implementation


  public final void start()
    {
    if( this.isShutdown())
      {
      return ;
      }
    if( isStillRunning())
      {
      // Only a change from 10003 counts as the first start; any other previous status logs a
      // second start.
      if( setStatus( 10000) != 10003)
        {
        Log.log( "Operation started twice", 5, "EvtOperation");
        return;
        }
      }
    
    this.onStart();
    }

  public final boolean isStarted()
    {
    return status != 10003;
    }
    
}
