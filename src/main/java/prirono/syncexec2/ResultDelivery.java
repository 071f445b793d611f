package prirono.syncexec2;

/**
 * Carries the result of a blocking operation's thread back to the operation's component: the
 * operation finishes with it, and the operation's own preventor is removed so its shutdown can
 * complete.
 */
public final class ResultDelivery implements Runnable
{
  final TaskThread thread;
  private final CompletionResult result;

  ResultDelivery( TaskThread thread, CompletionResult result )
  {
    this.thread = thread;
    this.result = result;
  }

  public void run()
  {
    final BlockingOperation task = TaskThread.taskOf( thread );
    task.finish( result );
    task.removePreventor( task );
  }

  @Override
  public String toString()
  {
    return "ResultDelivery(" + result + ") to " + TaskThread.taskOf( thread );
  }
}
