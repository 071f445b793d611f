package prirono.syncexec2;

/**
 * A connected channel handed to the one that waited for the connection; it can be told to shut
 * down.
 */
public interface Channel extends ShutdownComponent
{
}
