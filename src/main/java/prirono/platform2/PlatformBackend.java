package prirono.platform2;

import java.net.UnknownHostException;

import prirono.Address;
import prirono.ChannelInfo;
import prirono.ComponentFactory2;
import prirono.ConnectionFactory;
import prirono.ConnectionFactory5;
import prirono.HostResolver;
import prirono.ObserverMarker;
import prirono.ServerConnection;
import prirono.StreamFactory;
import prirono.util.xml.XmlNodeBase;

/**
 * One backend combines component, connection, resolver and session roles for the whole platform.
 */
public interface PlatformBackend
extends ComponentFactory2, ConnectionFactory5, HostResolver, SessionProvider, ObserverMarker
{
	boolean isAvailable();
	ConnectionFactory openSession( XmlNodeBase p_sessionInfo, int bandwidth );
	StreamFactory createHandler( XmlNodeBase p_connectionInfo );
	ServerConnection createConnection( XmlNodeBase p_serverInfo );
	void setLogging( boolean logging );
	void logSystemState();
	ChannelInfo getConfiguration();
	String getName();
	OperatingSystem getOs();
	boolean isEnabled();
	boolean isPaused();
	void sleepFor( int millis );
	long getHeapLimit();
	String getJvmInfo();
	long currentTime();
	/**
	 * Throws rather than returning an empty array when a host has no addresses.
	 */
	Address[] resolve( String hostName ) throws UnknownHostException;
	long getProcessId();
	/**
	 * May throw instead of returning a handler; see the implementation.
	 */
	ProtocolHandler createSession();
	long getTimeout();
	Address mapAddress( Address a );
	int getPriority();
	/**
	 * Readies the platform for the forced end of a child process, before it is destroyed.
	 */
	void prepareKill();
}
