package prirono.platform2.android.dalvik;

/**
 * Sends one network status to the native client, on the component thread. A status that comes
 * after the session has ended is dropped.
 */
public class StatusSender implements Runnable{

	final DalvikSession session;
	private final NetworkStatus status;

	StatusSender( DalvikSession session, NetworkStatus status ){
		this.session=session;
		this.status=status;
	}

	@Override
	public void run(){
		// send drops the node once the session is finished.
		session.send( session.buildStatusNode( status ) );
	}
}
