package prirono.syncexec2;

/**
 * The common failures.
 */
public final class Failures
{
  private Failures() {}

  /**
   * The remote end did not answer in time.
   */
  public static final Failure TIMED_OUT = new Failure( 40105, "timed out" );
}
