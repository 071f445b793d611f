/*
 * Interface for notifying of shutdown and for finishing or stopping with a Signal.
 */
package prirono.syncexec2;

public interface ShutdownNotifier
  {

  void notifyShutdown();
  
  
  public void finish( final Signal finish);

  void stop( Signal signal);
  
}
