package prirono.syncexec2;

/**
 * Something an operation depends on: its final state decides whether the operation can finish.
 */
public interface Dependency extends ShutdownTarget
{
}
