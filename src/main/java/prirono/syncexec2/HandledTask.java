package prirono.syncexec2;

/**
 * A task handed to the component's executor; it is given the runnable that cancels it again.
 */
public interface HandledTask extends Runnable
{
  void setCanceller( Runnable canceller );
}
