/*
 * Completion task for a directory-server DNS lookup. It updates the owner's query time and, on
 * success, turns each resolved address into HTTP addresses on ports 80 and 443 with path /octodir,
 * stored as the query result. finishLookup is called at the end whatever the outcome.
 */
package prirono;

import prirono.syncexec2.DnsLookup;

public class DirServerLookupTask implements Runnable
{
	final DirServerQuery owner;
	private final DnsLookup lookup;
	
	DirServerLookupTask(DirServerQuery query, DnsLookup dnsLookup) 
	{
		owner = query;
		lookup = dnsLookup;
	}
	
	public void run()
	{
		owner.lastQueryTime = owner.component.nowMillis() + 10L;
		if ( !lookup.isSuccess() )
			Log.log( new StringBuilder().append( "Could not look up dirserver addresses: " ).append( lookup.describeStatus() ).toString(),
					12, "dirclient" );
		else
		{
			Address[] addrs = lookup.getAddresses();
			if ( addrs.length != 0 )
			{
				// A non-empty result adds 7,200,000 ms (two hours) to lastQueryTime; every other
				// outcome leaves it at now plus 10 ms.
				owner.lastQueryTime += (60 * 60 * 1000 * 2);
				// Slot 2*i holds the port-80 address and slot 2*i+1 the port-443 one, e.g. 3
				// addresses give 6 entries.
				HttpAddress[] outArr= new HttpAddress[addrs.length * 2];
				for ( int i = 0; i < addrs.length; i ++ )
				{
					outArr[2*i] = new HttpAddress( new HostPort2( addrs[i], 80 ), "/octodir", null, 0);
					outArr[2*i+1] = new HttpAddress( new HostPort2( addrs[i], 443 ), "/octodir", null, 0);
				}
				owner.result = AddressSet.of( outArr );
			}
			else
				Log.log( "Found zero dirserver addresses", 12, "dirclient" );
		}
		DirServerQuery.finishLookup( owner );
	}
}
