package prirono.syncexec2;

/**
 * The cause handed to a stop of a stream.
 */
public interface StopCause
{
}
