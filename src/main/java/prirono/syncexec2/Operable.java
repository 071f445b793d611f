package prirono.syncexec2;

/**
 * Something that can be asked whether it still works.
 */
public interface Operable
{
  /**
   * True while it still takes work, false once it is shutting down or shut down.
   */
  boolean isActive();
}
