package prirono.platform2;

import java.net.InetAddress;
import java.net.UnknownHostException;

import prirono.Address;
import prirono.Assert;
import prirono.ChannelInfo;
import prirono.ConnectionFactory;
import prirono.HttpStream2;
import prirono.Log;
import prirono.NamedTask;
import prirono.NoopComponent;
import prirono.OctoRuntimeException;
import prirono.ProxyLookup;
import prirono.ServerConnection;
import prirono.StreamFactory;
import prirono.Waitable;
import prirono.platform.PlatformInfo;
import prirono.syncexec2.DisposableRunnable;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.xml.XmlNodeBase;

/**
 * Plain Java backend: most optional features return null, -1 or false.
 */
public final class JavaPlatform
implements PlatformBackend
{
	private final JavaOperatingSystem os;
	private final String name;
	/**
	 * Serializes all DNS lookups made through this backend.
	 */
	final Waitable dnsLock = Waitable.create("PlatformJava DNS");

	public JavaPlatform( String name )
	{ this.name = name;
		os = new JavaOperatingSystem();
	}

	public final String getName()
	{  return name;
	}

	/**
	 * Sessions are not supported here; every call throws.
	 */
	public ProtocolHandler createSession()
	{ throw new OctoRuntimeException();
	}

	public Address[] resolve( String host ) throws UnknownHostException
	{ InetAddress[] ia;
		// Only the lookup itself is held under the lock; converting the results runs outside it.
		synchronized( dnsLock )
		{ ia = InetAddress.getAllByName( host );
		}

		// A null result is logged and then turned into the same exception type as an empty one.
		if( ia==null )
		{
			Log.log( "GetAllByName returned null for host "+host, 5, "PlatJava" );
			if( true ) throw new UnknownHostException( "Null array for host "+host );
		}

		if( ia.length==0 ) { throw new UnknownHostException( "Empty array for host "+host ); }

		// Results keep the resolver's order, one Address per InetAddress.
		Address[] ia2 = new Address[ia.length];
		for( int i = 0; i<ia.length; i++ )
		{ ia2[i] = new Address( ia[i] );
		}

		return ia2;
	}

	/**
	 * -1 means no process id is available.
	 */
	public long getProcessId()
	{  return -1;
	}

	public ChannelInfo getConfiguration()
	{ return null;
	}

	public long getHeapLimit()
	{ return PlatformInfo.getTimeMillis();
	}

	public String getJvmInfo()
	{ return PlatformInfo.getTimeSourceName();
	}

	public boolean isAvailable()
	{ return true;
	}

	public StreamFactory createHandler( XmlNodeBase configuration )
	{ return null;
	}

	public ConnectionFactory openSession( XmlNodeBase config, int bandwidth )
	{ return null;
	}

	public ServerConnection createConnection( XmlNodeBase config )
	{ return null;
	}

	public boolean isEnabled()
	{  return false;
	}

	public boolean isPaused()
	{ return false;
	}

	public void logSystemState()
	{ Log.log( "Asked to log system state - not implemented on linux", 15, "PlatJava" );
	}

	/**
	 * An interrupt is reported through an assertion failure instead of being passed on, and the
	 * sleep ends early.
	 */
	public void sleepFor( int millis )
	{ try
		{	Thread.sleep( millis );
		}
		catch( InterruptedException ex )
		{ Assert.check( false, "Got an interrupted exception" );
		}
	}

	public void setLogging( boolean logging )
	{
	}

	public HttpStream2 create(DisposableRunnable target )
	{ return new NoopComponent();
	}

	public long getTimeout()
	{ return -1;
	}

	public ProxyLookup createConnection( SyncTSComponent comp, String id, Runnable executor )
	{ return new NamedTask( comp, id, executor );
	}

	/**
	 * Returns null for every address, so no mapping is applied.
	 */
	public Address mapAddress( Address a )
	{ return null;
	}

	public final int getPriority()
	{	return -1;
	}
	public OperatingSystem getOs()
	{	return os;
	}

	public long currentTime()
	{  return System.currentTimeMillis();	}

	/**
	 * Plain Java needs nothing before Process.destroy; the request is only logged.
	 */
	public void prepareKill()
	{ Log.log( "Preparing to kill a child process", 15, "PlatJava" );
	}
}
