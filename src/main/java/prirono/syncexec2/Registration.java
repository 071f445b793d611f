package prirono.syncexec2;

/**
 * A registration with a registry; it lasts until it is shut down.
 */
public interface Registration extends ChildCompletable
{
  /**
   * Registers the target under the name for as long as the registration lasts.
   */
  void register( String name, Object target );
}
