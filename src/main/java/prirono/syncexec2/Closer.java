package prirono.syncexec2;

import prirono.collections.util.Collection;

/**
 * Closes components and operations: each is shut down with the close signal.
 */
public final class Closer
{
  private Closer() {}

  /**
   * Closes every element of the collection.
   */
  public static void closeAll( Collection elements )
  {
    // The elements are copied first, since closing one may remove it from the collection.
    Object[] all = elements.keys();
    for( int i = 0; i < all.length; i++ )
    {
      close( all[i] );
    }
  }

  /**
   * Closes one element; one that is shut down already is left alone.
   */
  public static void close( Object element )
  {
    if( element instanceof ShutdownTarget && ((ShutdownTarget) element).isShutdown() )
      return;
    if( element instanceof ShutdownCore )
      ((ShutdownCore) element).shutdown( Signal.CLOSE.getStatusCode(), Signal.CLOSE );
    else if( element instanceof ShutdownStatus )
      ((ShutdownStatus) element).stop( Signal.CLOSE );
    else if( element instanceof ShutdownNotifier )
      ((ShutdownNotifier) element).notifyShutdown();
  }
}
