package prirono.syncexec2;

/**
 * The two plain results of a creation: OK or FAILED.
 */
public final class Status
{
  private Status() {}

  public static final CompletionResult OK = Results.OK;
  public static final CompletionResult FAILED = Results.FAILED;
}
