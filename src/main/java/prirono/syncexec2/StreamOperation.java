package prirono.syncexec2;

/**
 * An operation that provides a stream: it ends with the source it is attached to, and runs its
 * close handlers when it is closed.
 */
public abstract class StreamOperation extends MappedOperation
{
  protected StreamOperation( SyncTSComponent component )
  {
    super( component );
  }

  /**
   * The stream ends when the source does.
   */
  protected final void attach( Completable source )
  {
    attachWaitingChild( source );
  }

  /**
   * Runs the handler once the stream is closed, or at once if it is.
   */
  public final boolean addCloseHandler( Runnable handler )
  {
    return registerRunnable( handler );
  }

  public final boolean isClosed()
  {
    return isShutdown();
  }

  /**
   * Closes the stream with the code.
   */
  protected final boolean finish( int code )
  {
    return shutdown( code, Reasons.DEFAULT );
  }
}
