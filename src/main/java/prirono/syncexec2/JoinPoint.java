package prirono.syncexec2;

/**
 * The point where something from another component joins this one: the result that hands it
 * over.
 */
public interface JoinPoint extends CompletionResult
{
}
