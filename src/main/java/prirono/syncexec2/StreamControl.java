package prirono.syncexec2;

/**
 * The type of the objects that control a stream: it is started once and stopped when no longer
 * needed.
 */
public interface StreamControl extends Stoppable
{
  void start();
}
