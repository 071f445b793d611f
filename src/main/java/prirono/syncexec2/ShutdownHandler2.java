package prirono.syncexec2;

import prirono.Assert;
import prirono.Log;
import prirono.collections.util.IIterator;
import prirono.collections.util.InsertionOrderSet;
import prirono.collections.util.OrderedKeySet;
import prirono.util.RunnableFactory;

/**
 * Shutdown handling of a component operation: runnables that run when the
 * shutdown starts, runnables that run once it is over, and objects that
 * prevent the shutdown from finishing.
 */
 public class ShutdownHandler2 extends ComponentOperation implements Completable {

  
  // runnables to run at the end, after we shutdown
  private OrderedKeySet pendingRunnables   = new OrderedKeySet( 7);
  
  // runnables to run when the shutdown starts
  OrderedKeySet completionRunnables = new OrderedKeySet( 7);
  
  private int          preventCount             = 0;
  private final InsertionOrderSet    shutdownPreventors   = new InsertionOrderSet(7);

public ShutdownHandler2( SyncTSComponent component) {
	super(component);
}

  /**
   * Finishes the shutdown only when it has started, is not already complete and no preventor is
   * active.
   */
  private void runPendingRunnables()
    {
    if (!isShutdown())
      return;
    if (isShutdownComplete())
      return;
    if (preventCount > 0)
      { // someone has prevented shutdown
      return;
      }
    if (pendingRunnables.isEmpty())
      {
      // Setting this to null marks the shutdown complete; later addRunnable calls then run
      // immediately.
      pendingRunnables = null;
      }
    else
      {
      if (pendingRunnables.size() == 1)
        {
        // Speedup if one registration is left, typical for child components
        final Runnable runnable = ((Runnable) (pendingRunnables.getFirstKey()));
        // Clear before running so that runnables re-entering addRunnable run at once instead of
        // being queued.
        pendingRunnables = null;
        runnable.run();
        }
      else 
        {
        IIterator it = pendingRunnables.iterator();
        pendingRunnables = null;
        while (it.hasNext())
          {
          Runnable runnable = ((Runnable) (it.next()));
          runnable.run();
          }
        }
      }
    
    onShutdownFinished();
    }
  
  public final boolean isShutdownComplete()
  
    {
    // Null pendingRunnables is the completed state.
    return pendingRunnables == null;
    }

  private void runCompletionRunnables()
    {
    if (completionRunnables == null)
      {
      return;
      }
    if( completionRunnables.isEmpty())
      {
      completionRunnables = null;
      }
    else if( completionRunnables.size() == 1)
      {
      Runnable r = ((Runnable) (completionRunnables.getFirstKey()));
      // Clear before running: completion runnables added during the run execute immediately.
      completionRunnables = null;
      r.run();
      }
    else
      {
      IIterator it = completionRunnables.iterator();
      completionRunnables = null;
      while( it.hasNext())
        {
        Runnable r = ((Runnable) (it.next()));
        r.run();
        }
      }
    }

  /**
   * Throws on null; after the shutdown has started, r runs at once and the result is false.
   */
  protected final boolean addCompletionRunnable( Runnable r)
    {
    if( r == null)
      {
      throw new NullPointerException();
      }
    if( completionRunnables != null)
      {
      return completionRunnables.add( r);
      }
    else 
      {
      r.run();
      return false;
      }
    }

  
  /**
   * Our child completion is considered relevant to us
   * if I require the component to be shutdown, then I
   * do a check afterwards
   */
  protected boolean attachChild(final Completable child)
    {
    // An already finished child is not registered; the result only reports whether we are still
    // running.
    if( child.isShutdownComplete())
      {
      return isStillRunning();
      }
    if( pendingRunnables == null)
      {
      child.addRunnable( getShutdownRunnable());
      return false;
      }
    ChildCompletionRunnable proxy = new ChildCompletionRunnable( this, child);
    child.addRunnable( proxy);
    if( completionRunnables == null)
      {
      proxy.run();
      return false;
      }
    if( !completionRunnables.add( proxy))
      {
      Log.log( "Child already added: " + child, 5, "StdShtdn");
      }
    return isStillRunning();
    }

  protected final boolean detachChild(final Completable child)
    {
    if( child.isShutdownComplete() || completionRunnables == null)
      {
      return false;
      }
    // A new proxy works for removal only if ChildCompletionRunnable compares by owner and child.
    ChildCompletionRunnable proxy = new ChildCompletionRunnable( this, child);
    completionRunnables.remove( proxy);
    child.removeRunnable( proxy);
    return true;
    }

  /**
   * Watch a completable for completion, possibly reporting us to shutdown 
   * @param nest true iff the child is actually a sub-component
   * @param reg true iff the watcher should also be registered among our completion runnables
   */
  protected final void attachWatcher(final Completable child, final boolean nest, final int code, final boolean reg, final String myStatus)
    {
    ChildWatcher w = new ChildWatcher( this, nest, child, code, myStatus);
    // addRunnable returns false when the child is already complete and has run w already.
    if( child.addRunnable( w))
      {
      // if this child has not yet shutdown
      if( reg)
        {
        addCompletionRunnable( RunnableFactory.wrapCompletable( child, w));
        }
      }

    }

  protected final void watchChild(final Completable child)
    {
    attachWatcher( child, true, 0, true, "\ueecc");
    }

  /**
   * Watch a completable and attach it directly as a child.
   */
  protected final boolean attachWaitingChild(final Completable  completable)
    {
    attachWatcher( completable, true, 0, false, "\ueecc");
    return attachChild( completable);
    }


  
  /**
   * Must be called on something that prevents us from shutting down.
   * A prevent must be removed always!
   *  
   */
  protected final boolean addPreventor(Object what)
    {
    // Returns false once the shutdown is complete; otherwise each successful call needs exactly
    // one removePreventor.
    if( isShutdownComplete())
      {
      // we are shut down.
      return false;
      }
    ++preventCount;
    if( !shutdownPreventors.add( what))
      {
      Assert.warn( false, "id already prevents shutdown: " + what);
      }
    return true;
    }

  protected final void removePreventor(Object what)
    {
    if( !shutdownPreventors.remove( what))
      {
      Assert.warn( false, "id is an unknown shutdown preventor (" + shutdownPreventors.size() + "): " + what);
      }
    if( preventCount <= 0)
      {
      Log.log( "Cannot allow shutdown on " + this + " class " + getClass(), 5, "StdShtdn");
      return;
      }
    // The last removal may complete a shutdown that is waiting.
    --preventCount;
    runPendingRunnables();
    }
  
  protected final Runnable deliverRunnable(Object result)
    {
    return new DeliverRunnable( this, result);
    }


  protected final int setStatus( int code)
    {
    if( !StatusCodes.isRunning( code))
      {
      Log.log( "Not a running status " + StatusCodes.describe(code), 5, "StdShtdn");
      return status;
      }
    // The status only changes while isStillRunning() is true; otherwise the current status is
    // returned unchanged.
    if( isStillRunning())
      {
      int old = status;
      status = code;
      return old;
      }
    else 
      {
      return status;
      }
    }

  protected Object adjustResult( int statusCode, Object result)
    {
    return onClose( statusCode, result);
    }
  
  protected final void onShutdownStart()
    {
    onStop();
    }
  /**
   * Override in parametrized
   */
  protected void onShutdownEnd()
    {
    }
  
  /**
   * Everything is shutdown by now.
   */
  protected void onShutdownFinished()
    {
    onShutdown();
    }
  
  @Override
  protected final boolean performShutdown( int statusCode, Object result)
    {
    shutdownIfIdle();
    if( !StatusCodes.isShutdownCode( statusCode))
      {
      Log.log( "Not a shutdown status: " + StatusCodes.describe( statusCode), 5, "StdShtdn");
      // An invalid code is replaced by 40025 instead of being rejected.
      statusCode = 40025;
      }
    if( isShutdown())
      {
      return false;
      }
    Object adjustedResult = adjustResult( statusCode, result);
    // adjustResult may itself shut this operation down by re-entry.
    if( isShutdown())
      {
      if( completionRunnables == null)
        {
        return true;
        }
      }
    else
      {
      // A result may not be rewritten to or from Reasons.DEFAULT.
      if( (adjustedResult == Reasons.DEFAULT) != (result == Reasons.DEFAULT))
        {
        Assert.warn( false, "Illegal reason rewrite by " + this);
        }
      setShutdown( statusCode, adjustedResult);
      }
    // The temporary prevent keeps completion runnables from finishing the shutdown early.
    ++preventCount;
    context = null;
    onShutdownStart();
    runCompletionRunnables();
    --preventCount;
    onShutdownEnd();
    runPendingRunnables();
    return true;
    }

  /**
   * After completion r runs immediately and false is returned; a null r only triggers
   * Assert.check.
   */
  public final boolean addRunnable(Runnable r)
    {
    if (r == null)
      {
      Assert.check( false, "Cannot add an null pointer as runnable");
      }
    if( pendingRunnables == null)
      {
      r.run(); // now!
      return false;
      }
    else
      {
      return pendingRunnables.add( r);
      }
    }


  public final boolean removeRunnable(Runnable r)
    {
    if( r == null)
      {
      Assert.warn( false, "Asked to unregisterCompleted a null pointer?");
      }
    if( pendingRunnables != null)
      {
      return pendingRunnables.remove( r);
      }
    return false;
    }

}
