package prirono.syncexec2;

/**
 * Something whose failure is passed on to the ones that depend on it.
 */
public interface FailureSource extends ShutdownTarget
{
}
