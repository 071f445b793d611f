package prirono.syncexec2;

/**
 * A task that runs on the component each time there is an event for the one it serves.
 */
public interface EventTask extends Runnable
{
  /**
   * Takes the task off the events it handles.
   */
  void detach();
}
