/*
 * Runnable that takes the address from a finished DNS lookup and the port from the configured
 * HostPort. It stores them as the stream's TCP address and then starts connecting the stream to
 * it.
 */
package prirono;

import prirono.syncexec2.DnsLookup;

public class AddressAssignTask implements Runnable
{
	final HttpUrlStream owner;
	private final DnsLookup lookup;
	private final HostPort config;

	AddressAssignTask(HttpUrlStream urlStream, DnsLookup configLookup, HostPort hostPort) 
	{
		this.owner = urlStream;
		lookup = configLookup;
		config = hostPort;
	}
	
	public void run()
	{
		final HostPort2 v = new HostPort2( lookup.getAddress(), config.getPort() );
		owner.state.address = new TcpAddress2( v );
		HttpUrlStream.connectTo( owner, owner.state.address );
	}
}
