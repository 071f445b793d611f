package prirono.playback;

import prirono.client.SocketSession;

/**
 * Runs when the socket to the client's OSA port has ended.
 */
public class ConnectionLostTask implements Runnable
{

	/*PKG*/final SessionOwner owner;
	private final SocketSession socket;

	ConnectionLostTask(final SessionOwner owner, final SocketSession socket)
	{
		this.owner = owner;
		this.socket = socket;
	}

	@Override
	public void run()
	{
		SessionOwner.connectionLost(this.owner, this.socket);
	}

}
