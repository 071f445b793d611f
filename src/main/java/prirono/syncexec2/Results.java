package prirono.syncexec2;

/**
 * The common completion results.
 */
public final class Results
{
  private Results() {}

  /**
   * The result that says no more than its status code.
   */
  public static final CompletionResult DEFAULT = Outcome.DONE;
  public static final CompletionResult OK = Outcome.DONE;
  public static final CompletionResult TIMEOUT = Outcome.TIMEOUT;
  public static final CompletionResult FAILED = new StatusResult( 40029, "failed" );
  public static final CompletionResult FAILURE = FAILED;
  /**
   * Stands for a result that has not been produced yet.
   */
  public static final CompletionResult PENDING = new StatusResult( 40025, "no result produced" );
}
