package prirono.syncexec2;

/**
 * Something that is started once, after it has been set up.
 */
public interface Launchable
{
  void start();
}
