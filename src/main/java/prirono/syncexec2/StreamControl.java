package prirono.syncexec2;

/**
 * The type of the objects that control a stream.
 */
public interface StreamControl
{
}
