package prirono;

/**
 * What a log's server sink needs from its log: the log's id and name, the connect options to send
 * through, and where to report its problems.
 */
public interface Endpoint {

	long timestamp();

	String name();

	ConnectOptions address();

	void report(NoLogServers problem);
}
