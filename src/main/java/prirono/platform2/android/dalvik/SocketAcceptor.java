package prirono.platform2.android.dalvik;

import prirono.ConnectionContext2;
import prirono.PacketHandler;
import prirono.util.OctoBuffer;

/**
 * Each accepted connection gets its own DalvikService, started under the client.
 */
public class SocketAcceptor implements PacketHandler{

	final ClientLauncher launcher;

	SocketAcceptor( ClientLauncher launcher ){
		this.launcher=launcher;
	}

	@Override
	public void handle(OctoBuffer data, ConnectionContext2 socket) {
		// A null socket is only logged; the service is still built with it.
		if(socket==null){
			launcher.getClient().getLogReceiver().log("OctoClient", "Got null socket");
		}
		DalvikService shells = new DalvikService(launcher.getClient().component, socket, launcher.getClient().getStatusService(),launcher.getClient().getPortListener(),launcher.getClient().getListeners(),launcher.getClient().getLogReceiver());
		// Added as a child before it starts, so the client owns its lifecycle.
		launcher.getClient().startSession(shells);
		shells.start(); 
	}

}
