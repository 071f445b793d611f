package prirono;

/**
 * Helper shared by the HTTP dispatchers of a process.
 */
public interface DispatchHelper extends ResultCallback {
}
