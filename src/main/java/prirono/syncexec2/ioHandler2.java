package prirono.syncexec2;

/**
 * Handles input and output when signalled that there is some.
 */
public interface ioHandler2
{
  /**
   * There is input or output to handle; the handler runs later, on its component.
   */
  void signal();
}
