package prirono;

/**
 * Creates sessions from incoming data and sends responses for them.
 */
public interface ConnectionFactory3 {
	void respond(BaseItem context, prirono.util.OctoBuffer data);

	BaseItem createSession(prirono.util.DataReader data,
			ServerAddress host, ServerAddress clientName) throws prirono.util.ContextException;
}
