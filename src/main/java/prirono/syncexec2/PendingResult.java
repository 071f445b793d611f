package prirono.syncexec2;

/**
 * A result that may not be there yet.
 */
public interface PendingResult
{
  /**
   * Runs the task once the result is there, or at once if it already is.
   */
  void onComplete( Runnable task );
}
