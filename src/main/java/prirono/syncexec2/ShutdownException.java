package prirono.syncexec2;

/**
 * Thrown by an operation on something that has already been shut down.
 */
public final class ShutdownException extends RuntimeException
{
  public ShutdownException()
  {
    super( "shut down" );
  }
}
