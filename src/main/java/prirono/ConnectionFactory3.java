/*
 * Writes a BaseItem into an OctoBuffer and reads one back from a DataReader, given host and client
 * name.
 */
package prirono;

public interface ConnectionFactory3 {
	void writeFrame(BaseItem context, prirono.util.OctoBuffer data);

	BaseItem readFrame(prirono.util.DataReader data,
			HostPort2 host, HostPort2 clientName) throws prirono.util.ContextException;
}
