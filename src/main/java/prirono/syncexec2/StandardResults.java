package prirono.syncexec2;

/**
 * Results of a worker loop: SUCCESS when it ended normally, INCOMPLETE when it did not get there.
 */
public final class StandardResults
{
  private StandardResults() {}

  public static final CompletionResult SUCCESS = Results.OK;
  public static final CompletionResult INCOMPLETE = new StatusResult( 40025, "incomplete" );
}
