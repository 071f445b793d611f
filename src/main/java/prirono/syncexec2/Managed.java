package prirono.syncexec2;

/**
 * A child whose lifetime its parent manages.
 */
public interface Managed extends ChildCompletable
{
}
