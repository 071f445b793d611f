package prirono.syncexec2;

/**
 * A node of the component tree: something that can be a parent or a child of another one.
 */
public interface ComponentNode
{
}
