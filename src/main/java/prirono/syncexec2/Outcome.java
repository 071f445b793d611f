package prirono.syncexec2;

/**
 * A fixed outcome of an operation: DONE (40001) and TIMEOUT (40105). DONE is also the default
 * result, the one that says no more than its status code.
 */
public final class Outcome implements CompletionResult
{
  public static final Outcome DONE = new Outcome( 40001, "done" );
  public static final Outcome TIMEOUT = new Outcome( 40105, "timeout" );

  private final int code;
  private final String name;

  private Outcome( int code, String name )
  {
    this.code = code;
    this.name = name;
  }

  public int getStatusCode()
  {
    return code;
  }

  /**
   * An outcome carries no value beyond its code.
   */
  public Object getResultValue()
  {
    return null;
  }

  @Override
  public String toString()
  {
    return name;
  }
}
