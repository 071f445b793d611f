package prirono.syncexec2;

/**
 * The results an operation may exit with besides its own.
 */
public final class ExitStatus
{
  private ExitStatus() {}

  /**
   * The operation ran out of time.
   */
  public static final CompletionResult TIMEOUT = Outcome.TIMEOUT;
}
