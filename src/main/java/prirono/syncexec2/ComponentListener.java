package prirono.syncexec2;

/**
 * Listens to the component it is registered with.
 */
public interface ComponentListener extends ComponentNode
{
}
