package prirono.syncexec2;

/**
 * A handle on a task that its owner can watch: the task is a child that completes.
 */
public interface TaskHandle extends ChildCompletable
{
}
