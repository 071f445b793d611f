package prirono.syncexec2;

/**
 * Something that runs on a component as part of a larger one, and is attached to it as a child.
 */
public interface Subcomponent extends ChildCompletable
{
}
