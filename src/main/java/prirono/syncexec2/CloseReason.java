package prirono.syncexec2;

/**
 * The signals a stream is closed with.
 */
public final class CloseReason
{
  private CloseReason() {}

  /**
   * The stream is closed because what it was for failed.
   */
  public static final Signal FAILED = Signal.FAILED;
}
