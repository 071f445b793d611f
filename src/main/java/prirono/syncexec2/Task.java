package prirono.syncexec2;

/**
 * A task that is attached to a component and reports a reason when it is over.
 */
public interface Task extends ChildCompletable
{
  /**
   * The reason the task ended with, or null while it runs.
   */
  Object getReason();

  /**
   * The context the task runs in.
   */
  TaskContext getContext();
}
