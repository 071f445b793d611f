package prirono;

import prirono.util.OctoBuffer;

/**
 * Accepts a new connection for a split stream. It flushes the connection when the sink refuses
 * connections. Otherwise it builds a SplitSocket, starts it on the stream at index, and hands it
 * to the sink unless starting closed it.
 */
public class StreamPacketHandler implements ExtendedContext {
	final SplitStream owner;
	private final SocketListener sink;
	private final RouteAttempt[] streams;
	private final int index;

	StreamPacketHandler(SplitStream owner,
			SocketListener sink, RouteAttempt[] streams,
			int index) {
		this.owner = owner;
		this.sink = sink;
		this.streams = streams;
		this.index = index;
	}

	public void handle(OctoBuffer req, ConnectionContext2 oh) {
		if (!sink.isAccepting())
			oh.flush();
		else if (oh.isConnected()) {
			SplitSocket split = new SplitSocket(oh.getComponent(), owner,
					new StreamPacket(oh.getParentContext()), streams,
					sink.isSatisfied());
			split.startFirstStream(req, streams[index], oh);
			if (!split.isClosed()) {
				split.startBalancing();
				sink.accept(split);
			}
		}
	}
}
