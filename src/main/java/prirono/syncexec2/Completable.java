package prirono.syncexec2;

/**
 * Something that runs on a component and completes once: runnables registered with it run when
 * its shutdown is over, or at once if it already is.
 */
public interface Completable extends ShutdownComponent
{
  /**
   * The component this runs on.
   */
  SyncTSComponent getComponent();

  /**
   * Runs the runnable once the shutdown is over; runs it at once and returns false if it is.
   */
  boolean addRunnable( Runnable runnable );

  /**
   * Like addRunnable, but registers the runnable at most once.
   */
  boolean registerRunnable( Runnable runnable );

  /**
   * Removes a runnable that has not run yet; false if it was not registered.
   */
  boolean removeRunnable( Runnable runnable );

  /**
   * True once the shutdown and everything that waits for it is over.
   */
  boolean isShutdownComplete();
}
