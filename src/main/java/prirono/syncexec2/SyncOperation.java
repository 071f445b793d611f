package prirono.syncexec2;

/**
 * An operation that a component keeps for the one who created it, as a handle.
 */
public interface SyncOperation extends ChildCompletable
{
}
