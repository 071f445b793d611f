package prirono.syncexec2;

/**
 * Receives the work and idle transitions of a thread whose time is accounted.
 *
 */
public interface TimeAccounting
  {
  /**
   * maxNap 0 means no wakeup deadline.
   */
  void startWork(final long maxNap);
  /**
   * Ask TTT to leave the idle state
   */
  void endIdle();

  /**
   * Ask TTT to go to idle state
   */
void startIdle();

  }
