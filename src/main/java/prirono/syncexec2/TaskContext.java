package prirono.syncexec2;

/**
 * The context a task runs in.
 */
public interface TaskContext
{
  /**
   * The name of the context, for the log.
   */
  String getName();
}
