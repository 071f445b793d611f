package prirono.syncexec2;

/**
 * The type of an object whose status others follow.
 */
public interface StatusSource
{
}
