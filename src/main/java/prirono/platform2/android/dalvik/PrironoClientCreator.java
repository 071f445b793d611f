package prirono.platform2.android.dalvik;

import prirono.ConfigFactory;
import prirono.platform2.android.OctoLogMessageReceiver;
import prirono.syncexec2.SyncTSComponent;

public final class PrironoClientCreator
{

	/**
	 * Same as the overload below, with a log receiver that drops the messages.
	 */
	public static PrironoClientIntf get( String path, Runnable callback, NetworkStatusService networkStatusService )
	{	return get( path, callback, networkStatusService, new OctoLogMessageReceiver() {
			public void log( String tag, String message ) {
			}
		} );
	}

	/**
	 * Creates the client on a new component named "dser" with capacity 128 and starts it right
	 * away; callers get it already running.
	 */
	public static PrironoClientIntf get( String path, Runnable callback, NetworkStatusService networkStatusService, OctoLogMessageReceiver log )
	{ SyncTSComponent component = SyncTSComponent.create( ConfigFactory.getDefault(), "dser", 128 );
		DalvikClient res = new DalvikClient( component, path, callback, networkStatusService, log );
		component.startComponent(res);
		return res;
	}
}
