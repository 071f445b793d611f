package prirono.syncexec2;

/**
 * Something that can be told to stop.
 */
public interface Stoppable
{
  void stop();
}
