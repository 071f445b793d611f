package prirono.syncexec2;

/**
 * ComponentOperation is the most typical event helper; this helper is used
 * by actions that operate in the context of a component.
 * 
 */
public abstract class ComponentOperation extends ShutdownCore implements Completable, ComponentListener {
  final public SyncTSComponent component;

	public ComponentOperation(SyncTSComponent component) {
		this.component = component;
	}

	public final SyncTSComponent getComponent()
	{
		return component;
	}
	
	
	/**
	 * Only registers the operation while the component is still open; on a closed component this
	 * does nothing.
	 */
	public final void shutdownIfIdle()
	{
		if( !component.isClosed())
		{
			setDescription( this.toString());
			component.registerOperation( this);
		}
	}
	
	/**
	 * Runs main at once if the hook could not be added; otherwise the hook will add main as a
	 * shutdown runnable of this operation later.
	 */
	public final void shutdownOrRun( SyncTSComponent event, final DisposableRunnable main)
	{
		if( event.addShutdownHook( new ShutdownCallbackRunnable( this, main)))
		{
			// the hook takes care of main
			return; 
		}
		main.run();
	}

	/**
	 * A Runnable that posts a given signal to this handler
	 */
	protected Runnable statusRunnable( int code)
	{
		return statusRunnable( code, defaultReason(code));
	}
	
	/**
	 * A Runnable that posts a given signal to this handler, given also result
	 */
	protected Runnable statusRunnable( CompletionResult r)
	{
		return statusRunnable( r.getStatusCode(), r.getResultValue());
	}

	protected final Runnable statusRunnable(final int code, final Object reason) {
		return new ShutdownRunnable( this, code, reason);
	}
	
	protected final Runnable namedRunnable(final ShutdownTarget target, final String phase, final String error)
	{
		return new ShutdownWithStatusRunnable( this, error, target, phase);
	}
	
	protected final Runnable defaultRunnable( final ShutdownTarget target)
	{
		// Uses the same marker status string that watchChild and attachWaitingChild pass.
		return namedRunnable( target, "\ueecc", null);
	}
	
	/**
	 * A runnable that is scheduled to run when the specified completable
	 * has completed
	 */
	protected final Runnable reasonRunnable( final ShutdownTarget target, final String reason)
	{
		return namedRunnable( target, reason, null);
	}


  

}
