package prirono.syncexec2;

/**
 * Work that is run once, when what it was registered with ends.
 */
public interface Cleanup extends Runnable
{
}
