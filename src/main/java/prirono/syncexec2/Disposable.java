package prirono.syncexec2;

/**
 * Something that holds a registration until it is disposed.
 */
public interface Disposable
{
  /**
   * Releases what this holds; later calls do nothing.
   */
  void dispose();
}
