package prirono.syncexec2;

/**
 * Reasons given for a shutdown that was not asked for by the owner.
 */
public final class ShutdownReason
{
  private ShutdownReason() {}

  /**
   * The operation took too long.
   */
  public static final Outcome TIMEOUT = Outcome.TIMEOUT;
}
