package prirono.syncexec2;

/**
 * Base of the tasks that handle one step of a protocol for their owner.
 */
public abstract class TaskBase
{
  protected TaskBase()
  {
  }
}
