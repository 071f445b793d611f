package prirono.syncexec2;

import prirono.collections.util.Collection;
import prirono.collections.util.IIterator;

/**
 * Helps a parent shut down what it holds.
 */
public final class ShutdownHelper
{
  private ShutdownHelper() {}

  /**
   * Stops every element of the collection with the signal.
   */
  public static void stopAll( Collection targets, Signal signal )
  {
    for( IIterator it = targets.iterator(); it.hasNext(); )
    {
      ((ShutdownNotifier) it.next()).stop( signal );
    }
  }
}
