package prirono.syncexec2;

/**
 * Receives a completion result.
 */
public interface ResultCallback
{
  /**
   * @return whether the result was taken
   */
  boolean acceptTask( CompletionResult reason );
}
