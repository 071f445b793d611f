package prirono.platform2.android.dalvik;

import prirono.ConnectionContext2;
import prirono.IntHandler;
import prirono.client.SocketSession;
import prirono.client.XmlExchange;
import prirono.platform2.android.OctoLogMessageReceiver;
import prirono.syncexec2.LifecycleComponent;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.Listener;
import prirono.util.OctoBuffer;

/**
 * One per accepted socket: wires the XML exchange to the socket session.
 */
public final class DalvikService extends LifecycleComponent 
implements DalvikServiceIntf{
	private NetworkStatusService statusService;
	private IntHandler portListener;
	
	private Listener listeners;
	private boolean started = false;
	private ConnectionContext2 socket;
	private OctoLogMessageReceiver logReceiver;
	
	public DalvikService(SyncTSComponent comp, ConnectionContext2 socket, NetworkStatusService statusService, IntHandler portListener, Listener listeners, OctoLogMessageReceiver logReceiver){
		super(comp);
		this.statusService=statusService;
		this.portListener=portListener;
		this.socket=socket;
		this.listeners = listeners;
		this.logReceiver = logReceiver;
		
		// The socket is attached as a child so it shares this service's lifecycle.
		attachChild(socket);
	}
	
	@Override
	public void onStart() {
		XmlExchange xml = new XmlExchange(false,component);
		addChild(xml);
		SocketSession s = new SocketSession(component, new OctoBuffer(), socket, "dalviksc");
		addChild(s);
		// The sinks are linked both ways before either side starts.
		xml.setNodeSink(s);
		s.setNodeSink(xml);
		
		//Set up the xml communication
		xml.start();
		//Set up socket communications
		s.start();
		
		// The exchange starts only once the socket completes.
		socket.addCompletionHandler( new ClientStarter(this,xml));
		
		//all messages are handled by the sessions factory
		xml.setSessionFactory(new DalvikSessionFactory(this));
	}
	

	protected IntHandler getPortListener() {
		return portListener;
	}

	protected void setStarted(boolean b) {
		started = b;		
	}

	protected OctoLogMessageReceiver getLogReceiver() {
		return logReceiver;
	}

	protected boolean hasStarted() {
		return started;
	}

	protected NetworkStatusService getStatusService() {
		return statusService;
	}

	protected Listener getListeners() {
		return listeners;
	}
}
