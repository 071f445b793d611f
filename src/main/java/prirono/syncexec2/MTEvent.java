package prirono.syncexec2;

/**
 * An event that may be watched from any thread: the runnables registered with it run once, when
 * it happens.
 */
public abstract class MTEvent extends ShutdownHandler
{
}
