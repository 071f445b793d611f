package prirono.platform2;

/**
 * Supplies protocol handlers for new sessions; implementations may refuse by throwing.
 */
public interface SessionProvider
{
	ProtocolHandler createSession();
}
