/*
 * Races connection attempts against up to 15 timeservers, ranked by how well each did before.
 * launch starts a directory-server lookup of the timeservers entry, and TimeServerLookup runs
 * after it. selectServers ranks the entries it is given and fills addressByName and
 * selectedServers. It then sets the stagger and deadline and starts one alternative per selected
 * name. The racing base calls createAttempt and describeAttempt with indexes into selectedServers.
 */
package prirono;

import prirono.collections.util.CircularArrayList;
import prirono.collections.util.HashMap;
import prirono.syncexec2.SyncTSComponent;

public final class TimeServerGetter
    extends prirono.syncexec2.RacingTask {
    
    private final TimeGetterComponent config;
    /**
     * Maps each timeserver name to its address entry for createAttempt.
     */
    final HashMap addressByName = new HashMap();
    final CircularArrayList selectedServers = new CircularArrayList();


    public TimeServerGetter(TimeGetterComponent config, SyncTSComponent gauge)    {
        super(gauge, "TimeGetter");
	this.config = config;
    }

    @Override
    protected void launch()    {
	ifetch:
        {
	    prirono.client.InitialHttpReply.fromRegistry(context);
	    AddressSet addressSet = null;
            if (addressSet == null || addressSet.isNone() ) {
		Log.log( "We will look up timeserver addresses in dirserver", 15, "TimeGetter" );
		DirServerQuery query = DirServerQuery.create(context,
                                                                                                      "timeservers");
                final String[] keys = { "timeservers" };
                DirServerLookup lookup = new DirServerLookup(query, context, keys);
                runThen( lookup, new TimeServerLookup( this, lookup ));
                break ifetch;
	    }
	    Log.log( "We use timeserver addresses from InitialHttpReply", 15, "TimeGetter" );
            selectServers(addressSet);
	}
    }

    private void selectServers(AddressSet addressSet)    {
        // Starts at 500 and can only fall: a remembered quality q lowers it to q*3/2 when smaller,
        // e.g. q = 200 gives 300.
        int maxTestTime = 500;
        prirono.util.LocatorHeap eq
                = new prirono.util.LocatorHeap( prirono.collections.util.Comparators.INTEGER_ORDER );
	ConnectionList types = addressSet.getType();
	for( int i=0; i< types.size(); i++)	    {
	    String name = types.describe(i);
	    addressByName.put( name, types.get(i) );
	    Integer q = (Integer)config.lookup.get( name );
	    if( q != null)	    {
		maxTestTime = Math.min( maxTestTime, q.intValue() * 3 / 2 );
	    } else 		q = new Integer( 100 + prirono.util.MathUtil.randomInt(256) );
	    eq.insert( q, name);
	}
        
	// The heap yields the smallest quality values first, so selectedServers lists them in that
	// order, capped at 15 names.
	while( !eq.isEmpty() && selectedServers.size() < 15)	{
	    prirono.util.HeapEntry ep = eq.extractMin();
	    String name = (String)ep.getValue();
	    selectedServers.add(name);
	    Log.log( "Timeserver quality for "+name
                                    +(config.lookup.containsKey(name) ?
                                        " remembered" : " guessed")
                                    +" as "+ep.getKey(),
                    20, "TimeGetter" );
	}
	// Racing-base settings: stagger is the smallest test time found, and the deadline is fixed at
	// 3200.
	stagger = maxTestTime;
	deadline = 3200;
	startAlternatives(selectedServers.size());
    }

    static void selectServersOf(TimeServerGetter getter, AddressSet addressSet)    {
        getter.selectServers(addressSet);
    }

    static boolean isCodeAllowed(TimeServerGetter getter, int code)    {
        return getter.fail(code);
    }

    static Integer randomDelay()    {
        return new Integer( 1000 + prirono.util.MathUtil.randomInt(256) );
    }

    @Override
    protected prirono.syncexec2.Attempt createAttempt(int n)    {
        String name = (String)selectedServers.get(n);
        AddressSet addresses = (AddressSet)addressByName.get(name);
        // Each of the server's addresses passes the default filter, and the proxy selector must
        // then give it a route.
        addresses = addresses.transformEach( TransformContext.DEFAULT_FILTER );
        ProxyConfig pa = context.getConnectionManager().getProxySelector();
        for(ConfigNode address : addresses.getEntries()) {
            ConnectOptions pc = pa.resolveRoute( address );
            if( pc != null)            {
                // The first routed address of a known kind yields the attempt: UdpSocket for
                // message addresses, TimeProbe for mapped addresses, and TimeProbe over an
                // HttpStreamTransport for HTTP ones; other kinds are logged and skipped.
                if( address instanceof AbstractMessage )
                    return new UdpSocket( config, (AbstractMessage)address,pc );
                else if( address instanceof ComponentMapper )
                    return new TimeProbe(config, (ComponentMapper)address, pc );
                else if( address instanceof HttpAddress )
                    return new TimeProbe( config,
					  new HttpStreamTransport((HttpAddress)address), pc );
                else Log.log("Strange timeserver address: "+
                                        address.getClass().getName(),
                                    5, "TimeGetter");
            }
        }
        Log.log( "No usable address for "+name,
                12, "TimeGetter" );
        // With no usable address, the attempt fails at once with 40027.
        return failedAttempt(40027);
    }

    void failNoTimeserver()    {
        fail(40001);
    }

    @Override
    protected String describeAttempt(int n)    {
        return (String)selectedServers.get(n);
    }

    @Override
    public String toString()    {
        return "Time getter";
    }
}
