/*
 * Completion task for a peer connect operation. It reports the operation's error through
 * PeerSession under the tag peerconnector, then clears the session's started flag.
 */
package prirono;

import prirono.syncexec2.Operation;

public class PeerConnectorTask implements Runnable
{
	final PeerSession owner;
	private final Operation socket;
	
	PeerConnectorTask(PeerSession session, Operation connectOperation)
	{
		owner = session;
		socket = connectOperation;
	}
	
	public void run()
	{
		PeerSession.reportErrorTo( owner, socket, "peerconnector" );
		owner.started = false;		
	}
}
