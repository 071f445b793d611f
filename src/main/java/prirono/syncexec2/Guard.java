package prirono.syncexec2;

/**
 * Something whose final state has to be verified before the work it guards goes on.
 */
public interface Guard extends ShutdownTarget
{
}
