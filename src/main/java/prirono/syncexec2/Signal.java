package prirono.syncexec2;

/**
 * A stop or completion signal: a status code, the value that explains it and the object it comes
 * from. Signals are immutable; forSource and forChild give copies with another source.
 */
public class Signal implements CompletionResult
{
  /** An orderly stop. */
  public static final Signal NORMAL = new Signal( 40001, "normal", null );
  public static final Signal OK = new Signal( 40001, "ok", null );
  /** A stop without any reason. */
  public static final Signal NONE = new Signal( 40001, null, null );
  public static final Signal CLOSE = new Signal( 40036, "close", null );
  public static final Signal ABORT = new Signal( 40036, "abort", null );
  public static final Signal CANCEL = new Signal( 40036, "cancel", null );
  public static final Signal CANCELLED = new Signal( 40036, "cancelled", null );
  public static final Signal FAILED = new Signal( 40029, "failed", null );
  /** The source finished without producing a result. */
  public static final Signal NO_RESULT = new Signal( 40029, "no result", null );

  private final int code;
  private final Object value;
  private final Object source;

  /**
   * A failure signal explained by the text.
   */
  public Signal( String text )
  {
    this( 40025, text, null );
  }

  protected Signal( int code, Object value, Object source )
  {
    this.code = code;
    this.value = value;
    this.source = source;
  }

  public int getStatusCode()
  {
    return code;
  }

  public Object getResultValue()
  {
    return value;
  }

  public Signal forSource( Object newSource )
  {
    return new Signal( code, value, newSource );
  }

  /**
   * The signal as the parent passes it on to its children.
   */
  public Signal forChild( Object parent )
  {
    return new Signal( code, value, parent );
  }

  /**
   * The signal as the component dispatches it to its main handler.
   */
  public Signal resolve( SyncTSComponent component )
  {
    return source != null ? this : forSource( component );
  }

  /**
   * The signal as delivered to the receiver.
   */
  public Signal deliverTo( Object receiver )
  {
    return forSource( receiver );
  }

  /**
   * A signal carrying the value, with the final code of the source or, while the source is still
   * running, 40001.
   */
  public static Signal of( Object source, Object value )
  {
    int c = 40001;
    if( source instanceof ShutdownTarget && ((ShutdownTarget) source).isShutdown() )
      c = ((ShutdownTarget) source).getStatusCode();
    return new Signal( c, value, source );
  }

  /**
   * A signal carrying the result of the source; a completion result gives its own code.
   */
  public static Signal fromResult( Object source, Object result )
  {
    if( result instanceof CompletionResult )
      return new Signal( ((CompletionResult) result).getStatusCode(), result, source );
    return of( source, result );
  }

  /**
   * A signal carrying a problem, with the problem's code.
   */
  public static Signal fromProblem( CompletionResult problem )
  {
    return new Signal( problem.getStatusCode(), problem, null );
  }

  public static Signal forProblem( CompletionResult problem )
  {
    return fromProblem( problem );
  }

  @Override
  public String toString()
  {
    StringBuilder b = new StringBuilder( "Signal(" );
    b.append( StatusCodes.describe( code ) );
    if( value != null )
      b.append( ": " ).append( value );
    if( source != null )
      b.append( " from " ).append( source );
    return b.append( ")" ).toString();
  }
}
