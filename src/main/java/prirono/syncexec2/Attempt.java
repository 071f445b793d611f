package prirono.syncexec2;

/**
 * One of the alternatives a racing task runs; the first that succeeds wins.
 */
public interface Attempt extends Operation
{
}
