package prirono.syncexec2;

/**
 * Works on the timers a scheduler holds.
 */
public final class Timers
{
  private Timers() {}

  /**
   * Tells every timer of the array to shut down, which cancels it.
   */
  public static void cancelAll( Object[] timers )
  {
    for( int i = 0; i < timers.length; ++i )
    {
      ((ShutdownNotifier) timers[i]).notifyShutdown();
    }
  }
}
