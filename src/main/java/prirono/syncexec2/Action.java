package prirono.syncexec2;

/**
 * Single deferred unit of work.
 */
public interface Action
  {
  /**
   * Perform the action.
   */
  void perform();
  }
