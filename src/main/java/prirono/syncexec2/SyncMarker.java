package prirono.syncexec2;

/**
 * Marks an object whose methods may be called from any thread.
 */
public interface SyncMarker
{
}
