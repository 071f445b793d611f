package prirono.syncexec2;

import prirono.util.CharArrayBuilder;

/**
 * Builds completion reasons: from a code, from a code and a text, or from the final state of a
 * target together with the label of the phase in which that target mattered. A reason taken from
 * a target keeps the target's reason inside, so the chain can be unwrapped or printed.
 */
public final class Reasons
{
  private Reasons() {}

  /**
   * The result that says no more than its status code.
   */
  public static final Object DEFAULT = Outcome.DONE;

  /**
   * The reason of an operation that ended on its scheduled end.
   */
  public static final CompletionResult END = new StatusResult( 40001, "end" );

  /**
   * How deep unwrapReason and chainReasons follow nested reasons.
   */
  private static final int MAX_DEPTH = 32;

  public static CompletionResult reasonFor( int code )
  {
    return new StatusResult( code, DEFAULT );
  }

  public static CompletionResult reasonWithText( int code, String text )
  {
    return new StatusResult( code, text );
  }

  /**
   * The final state of the source: its status code with its result inside.
   */
  public static CompletionResult reasonFromState( Object source )
  {
    return labelled( source, null );
  }

  public static CompletionResult reasonFromStateText( Object source, String label )
  {
    return labelled( source, label );
  }

  public static CompletionResult of( Object source, String label )
  {
    return labelled( source, label );
  }

  public static CompletionResult from( Object source, String label )
  {
    return labelled( source, label );
  }

  public static CompletionResult reasonOf( Object source, String label )
  {
    return labelled( source, label );
  }

  private static CompletionResult labelled( Object source, String label )
  {
    if( source instanceof ShutdownTarget )
    {
      ShutdownTarget t = (ShutdownTarget) source;
      int code = t.getStatusCode();
      // A target that is still running has no final code yet; it counts as a plain failure.
      if( !StatusCodes.isShutdown( code ) )
        code = 40029;
      return new StatusResult( code, t.getResult(), label );
    }
    if( source instanceof CompletionResult )
    {
      CompletionResult r = (CompletionResult) source;
      return new StatusResult( r.getStatusCode(), r, label );
    }
    return new StatusResult( 40029, source, label );
  }

  /**
   * Follows nested reasons and the results of targets down to the innermost value.
   */
  public static Object unwrapReason( Object reason )
  {
    Object r = reason;
    for( int depth = 0; depth < MAX_DEPTH && r != null; ++depth )
    {
      Object inner;
      if( r instanceof CompletionResult )
        inner = ((CompletionResult) r).getResultValue();
      else if( r instanceof ShutdownTarget )
        inner = ((ShutdownTarget) r).getResult();
      else
        break;
      // A default reason says nothing more than the code, so the holder is the innermost value.
      if( inner == null || inner == r || inner == DEFAULT )
        break;
      r = inner;
    }
    return r;
  }

  /**
   * Appends one line per level of the reason, outermost first, separated by separator.
   */
  public static void chainReasons( CharArrayBuilder out, Object reason, String separator )
  {
    Object r = reason;
    for( int depth = 0; depth < MAX_DEPTH && r != null; ++depth )
    {
      if( depth > 0 )
        out.appendText( separator );
      Object inner;
      if( r instanceof StatusResult )
      {
        StatusResult s = (StatusResult) r;
        String label = s.getLabel();
        out.appendText( (label != null ? label + ": " : "") + StatusCodes.describe( s.getStatusCode() ) );
        inner = s.getResultValue();
      }
      else if( r instanceof ShutdownTarget && !(r instanceof CompletionResult) )
      {
        ShutdownTarget t = (ShutdownTarget) r;
        out.appendText( r + " " + t.describeStatus() );
        inner = t.getResult();
      }
      else
      {
        out.appendText( String.valueOf( r ) );
        inner = r instanceof CompletionResult ? ((CompletionResult) r).getResultValue() : null;
      }
      if( inner == r || inner == DEFAULT )
        break;
      r = inner;
    }
  }
}
