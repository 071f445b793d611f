package prirono;

import prirono.syncexec2.StartOnceShutdown;

/**
 * A task whose action does nothing.
 */
public final class EmptySyncTask extends StartOnceShutdown
  {
  /**
   * A shutdown task whose perform step does nothing.
   */
  public final boolean started2 = false;
  StreamListener handler;

  @Override
  public final void perform()
    {
    }
  }
