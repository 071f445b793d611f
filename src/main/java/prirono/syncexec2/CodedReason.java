package prirono.syncexec2;

/**
 * A reason that carries a status code of its own.
 */
public interface CodedReason
{
}
