/*
 * Parses a comma-separated list of key/value pairs into package-private tuning fields for a
 * connection. Each field is read from the same map by name, and the third argument of each getInt
 * is used when the key is absent. Flow-control options are built by FlowControlFactory from that
 * map. Every call returns a fresh instance.
 */
package prirono;

import prirono.collections.util.HashMap;
import prirono.util.AttributeParser;

public final class ConnectionSettings {
	int maxDelayedAcks;
	int sendMaxForEachRemotePacket;
	ConnectionFactory4 channelOptions;
	int remoteSendForEachReceived10;
	int remoteSendMax;
	int maxRtt;
	int minRtt;
	int ackTimeout;
	int debugMask;
	int dropProbability;
	short maxTcpPacketSize;
	int maxOutstandingSender;
	int maxOutstandingReceiver;

	/**
	 * Example: "maxRtt=3000,minRtt=100" gives maxRtt 3000 and minRtt 100, while ackTimeout keeps
	 * 200 and maxOutstandingReceiver keeps 8192.
	 */
	static ConnectionSettings parse(final String string, final short defaultMaximumSegmentSize) {
		final HashMap map = AttributeParser.splitTrimmedPairs(string, ',');

		final ConnectionSettings settings = new ConnectionSettings();

		settings.maxDelayedAcks = AttributeParser.getInt(map, "maxDelayedAcks", 2);

		settings.sendMaxForEachRemotePacket = AttributeParser.getInt(map, "sendMaxForEachRemotePacket", 8);
		settings.channelOptions = FlowControlFactory.create(map);
		settings.remoteSendForEachReceived10 = AttributeParser.getInt(map, "remoteSendForEachReceived10", 20);
		settings.remoteSendMax = AttributeParser.getInt(map, "remoteSendMax", 5);

		settings.maxRtt = AttributeParser.getInt(map, "maxRtt", 2000);
		settings.minRtt = AttributeParser.getInt(map, "minRtt", 500);
		settings.ackTimeout = AttributeParser.getInt(map, "ackTimeout", 200);

		// The default -2147483648 is Integer.MIN_VALUE, a mask with only the top bit set.
		settings.debugMask = AttributeParser.getInt(map, "debugMask", -2147483648);
		settings.dropProbability = AttributeParser.getInt(map, "dropProbability", 0);

		// The key is spelled in lowercase here, and the default comes from the caller. The int is
		// narrowed to short, so 40000 would be stored as -25536.
		settings.maxTcpPacketSize = (short) AttributeParser.getInt(map, "maxtcppacketsize", defaultMaximumSegmentSize);

		settings.maxOutstandingSender = AttributeParser.getInt(map, "maxOutstandingSender", 2048);

		settings.maxOutstandingReceiver = AttributeParser.getInt(map, "maxOutstandingReceiver", 8192);

		return settings;
	}
}
