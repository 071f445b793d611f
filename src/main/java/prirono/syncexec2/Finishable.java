package prirono.syncexec2;

/**
 * Something that is finished with a signal.
 */
public interface Finishable
{
  void finish( Signal signal );
}
