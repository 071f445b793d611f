package prirono.syncexec2;

/**
 * Something whose completion can be waited for.
 */
public interface Awaitable extends Completable
{
}
