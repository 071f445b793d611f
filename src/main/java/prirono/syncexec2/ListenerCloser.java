package prirono.syncexec2;

/**
 * Closes listeners.
 */
public final class ListenerCloser
{
  private ListenerCloser() {}

  /**
   * Closes every listener of the array; null entries are skipped.
   */
  public static void closeAll( Object[] listeners )
  {
    for( int i = 0; i < listeners.length; i++ )
    {
      if( listeners[i] != null )
        Closer.close( listeners[i] );
    }
  }
}
