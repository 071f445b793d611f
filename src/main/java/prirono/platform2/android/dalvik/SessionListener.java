package prirono.platform2.android.dalvik;

import prirono.syncexec2.Signal;

/**
 * Fired when the client is being stopped: the session takes no more network events and is
 * closed, which tells the native client to exit.
 */
public class SessionListener implements Runnable{

	final DalvikSession session;

	SessionListener( DalvikSession session ){
		this.session=session;
	}

	@Override
	public void run(){
		// Only a session that asked for network events was added to the service.
		if( session.owner.hasStarted() ){
			session.owner.getStatusService().removeListener( session );
		}
		session.stop( Signal.CLOSE );
	}
}
