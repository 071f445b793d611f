package prirono.syncexec2;

/**
 * Creates the signals a shutting down owner passes on to what depends on it.
 */
public final class ShutdownSignals
{
  private ShutdownSignals() {}

  /**
   * The signal that the owner shuts down, labelled with the phase.
   */
  public static ShutdownSignal create( Object owner, String label )
  {
    return new ShutdownSignal( owner, label );
  }
}
