package prirono.syncexec2;

/**
 * The shutdown of something, as a result that others can wait for.
 */
public interface ShutdownEvent extends PendingResult, ShutdownComponent
{
}
