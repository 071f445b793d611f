package prirono.syncexec2;

/**
 * A parent whose component runs the actions of its children.
 */
public interface ParentComponent
{
  SyncTSComponent getComponent();
}
