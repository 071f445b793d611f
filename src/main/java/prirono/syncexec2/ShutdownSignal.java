package prirono.syncexec2;

/**
 * The signal that shuts a source down for a reason: it carries the source's final code once the
 * source is shut down, and 40001 (an orderly shutdown) before.
 */
public class ShutdownSignal extends Signal
{
  public ShutdownSignal( Object source, Object reason )
  {
    super( codeOf( source ), reason, source );
  }

  private static int codeOf( Object source )
  {
    if( source instanceof ShutdownTarget && ((ShutdownTarget) source).isShutdown() )
      return ((ShutdownTarget) source).getStatusCode();
    return 40001;
  }
}
