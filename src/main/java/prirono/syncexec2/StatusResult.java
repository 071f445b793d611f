package prirono.syncexec2;

/**
 * A final status: a shutdown code with the value that explains it, and optionally the label of
 * the phase it came from. It serves both as a completion result and as an already finished
 * target.
 */
public final class StatusResult implements CompletionResult, ShutdownTarget
{
  private final int code;
  private final Object value;
  private final String label;

  public StatusResult( int code, Object value )
  {
    this( code, value, null );
  }

  StatusResult( int code, Object value, String label )
  {
    this.code = code;
    this.value = value;
    this.label = label;
  }

  public int getStatusCode()
  {
    return code;
  }

  public Object getResultValue()
  {
    return value;
  }

  /**
   * The phase this result was taken from, or null.
   */
  String getLabel()
  {
    return label;
  }

  public boolean isStillRunning()
  {
    return StatusCodes.isRunning( code );
  }

  public boolean isStarted()
  {
    return code != 10003;
  }

  public boolean isShutdown()
  {
    return StatusCodes.isShutdown( code );
  }

  public boolean isSuccessful()
  {
    return code == 40001;
  }

  public String describeStatus()
  {
    return toString();
  }

  public Object getResult()
  {
    return value;
  }

  /**
   * The code of a result, 40001 for an object that is no result, 40025 for none at all.
   */
  public static int codeOf( Object reason )
  {
    if( reason == null )
      return 40025;
    if( reason instanceof CompletionResult )
      return ((CompletionResult) reason).getStatusCode();
    if( reason instanceof ShutdownTarget )
      return ((ShutdownTarget) reason).getStatusCode();
    return 40001;
  }

  /**
   * The same reason under another code.
   */
  public static StatusResult withCode( int code, Object reason )
  {
    if( reason instanceof StatusResult )
    {
      StatusResult r = (StatusResult) reason;
      return new StatusResult( code, r.value, r.label );
    }
    if( reason instanceof CompletionResult )
      return new StatusResult( code, ((CompletionResult) reason).getResultValue() );
    return new StatusResult( code, reason );
  }

  /**
   * An operation on the component that has already finished with the code and the error.
   */
  public static Operation create( SyncTSComponent component, int code, Object error )
  {
    TimedOperation op = new TimedOperation( component );
    op.shutdown( code, new StatusResult( code, error ) );
    return op;
  }

  /**
   * A result on the component that has already finished successfully.
   */
  public static PendingResult createDefault( SyncTSComponent component )
  {
    TimedOperation op = new TimedOperation( component );
    op.shutdown( 40001, Reasons.DEFAULT );
    return op;
  }

  @Override
  public String toString()
  {
    StringBuilder b = new StringBuilder();
    if( label != null )
      b.append( label ).append( ": " );
    b.append( StatusCodes.describe( code ) );
    if( value != null && value != Reasons.DEFAULT )
      b.append( " " ).append( value );
    return b.toString();
  }
}
