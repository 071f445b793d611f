package prirono.platform2.android.dalvik;

import java.io.File;
import java.io.IOException;

import prirono.SocketListener;
import prirono.util.ChildProcess;

/**
 * Runs when the port bind finishes; it launches the native client pointed at the bound port.
 */
public class ClientLauncher implements Runnable{

	final DalvikClient client;

	ClientLauncher( DalvikClient client ){
		this.client=client;
	}

	@Override
	public void run(){
		// The client may have stopped while the bind was pending.
		if( client.isStopped() ){
			return;
		}
		
		// A failed bind is passed to the client as its failure cause.
		if( ! client.getServer().isSuccessful() ){
			client.bindSocket(client.getServer(),
					"Dalvik XML port binder");
			client.getLogReceiver().log( "OctoClient", "Couldn't find a port to bind to");
			return;
		}
		
		SocketListener xmlListener = client.getServer().getSocketListener();
		xmlListener.setHandler( new SocketAcceptor(this) );
		client.attach(xmlListener);

		// This port is passed to the native process so it can connect back.
		int osaport = xmlListener.getSocket().getLocalAddress().getPort();


		Process p = null;
		try {
			// Working directory is the client path, so "./PrironoClient" resolves there.
			p = Runtime.getRuntime().exec( new String[]{"./PrironoClient", "-dalvikport:"+osaport}, null, new File(client.getPath()) );
		} catch (IOException e) {
			// Launch failure ends the client with code 40029.
			client.handlePort(40029);
			client.getLogReceiver().log("OctoClient", "Error starting prirono client: "+e.getMessage());
			return;
		}

		// Watches the process with a 15 s window (15000 ms) and 2000 ms as the second setting.
		ChildProcess shells = new ChildProcess(client.component,p,1000*15L,2000);
		client.attach(shells);
	}

	DalvikClient getClient(){
		return client;
	}

}
