package prirono.syncexec2;

/**
 * Runs the tasks handed to it.
 */
public interface TaskExecutor
{
  /**
   * Takes the task; it runs later, on the executor's own thread.
   */
  void execute( Runnable task );
}
