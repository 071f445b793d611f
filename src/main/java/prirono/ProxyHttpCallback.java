/*
 * Callback that receives an HTTP proxy address for a ProxyConnector. It ignores the address once
 * the connector is shut down; otherwise it starts the examination through that proxy. Both cases
 * are logged when debug is enabled.
 */
package prirono;

public class ProxyHttpCallback implements Callback
{
	final ProxyConnector owner;
	
	ProxyHttpCallback(ProxyConnector connector)
	{
		owner = connector;
	}
	
	public void accept(Object proxy)
	{			
		if ( owner.isShutdown() )
		{
			if ( ProxyConnector.isDebugEnabled() )
				Log.log( new StringBuilder().append( "CTPES is shutdown, ignores proxy http at " ).append( proxy ).toString(),
						15, "pe.CToPES" );				
			return;
		}
		if ( ProxyConnector.isDebugEnabled() )
			Log.log( new StringBuilder().append( "Will try to contact proxy examination server at " ).append( owner.server )
					.append( " through http proxy at " ).append( proxy ).toString(),
					15, "pe.CToPES" );				
		ProxyConnector.startExamFor( owner, (HostPort2)proxy );
	}
}
