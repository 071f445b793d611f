package prirono.syncexec2;

/**
 * A task that runs on a component and can be attached to another one as its child.
 */
public interface SyncTask extends ChildCompletable
{
}
