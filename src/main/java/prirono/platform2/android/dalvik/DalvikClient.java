package prirono.platform2.android.dalvik;

import java.io.File;

import prirono.Address;
import prirono.BindPolicy;
import prirono.IntHandler;
import prirono.ProxyRequest;
import prirono.platform2.android.OctoLogMessageReceiver;
import prirono.syncexec2.CompletionResult;
import prirono.syncexec2.LifecycleComponent;
import prirono.syncexec2.ShutdownTarget;
import prirono.syncexec2.Subcomponent;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.Listener;

/**
 * Manages the native client: checks the files, binds the XML port, launches the process and
 * reports the OSA port.
 */
public final class DalvikClient extends LifecycleComponent 
implements PrironoClientIntf{
	
	private ProxyRequest server;
	private final String path;
	private Runnable callback;
	private final Runnable launcher =
			new ClientLauncher(this);
	private final IntHandler portListener =
			new PortListener(this);
	private int osaPort;
	private NetworkStatusService statusService;
	private OctoLogMessageReceiver logReceiver;
	private Listener listeners;
	
	public DalvikClient(SyncTSComponent comp, String path, Runnable callback, NetworkStatusService statusService, OctoLogMessageReceiver logReceiver){
		super(comp);
		this.path=path;
		this.callback=callback;
		this.statusService = statusService;
		// Listeners are fired on shutdown and handed to each session.
		this.listeners = new Listener(true);
		this.logReceiver = logReceiver;
	}

	@Override
	protected void onStart() {
		//first check that the files are there
		final File rootDir = new File(path);
		// The marker file must exist before starting; otherwise the client fails with 40039.
		final File key= new File( rootDir, "AllFilesCopied" );
		if( ! key.exists()){
			failWith(40039);
			return;
		}

		// Bind policy arguments: 7137, 300 and 20.
		BindPolicy policy = ProxyRequest.createPolicy(7137, 300, 20);
		server = new ProxyRequest(component.getContext(), Address.LOOPBACK, policy, false, true);
		addChild(server);
		server.start();			
		// The launcher runs whether the bind succeeds or fails and checks the result itself.
		server.addCompletionHandler(launcher);
	}



	@Override
	public int status() {
		if(isRunning()){
			return 0;
		}else if(isSuccessful()){
			return 1;
		}else{
			return 2;
		}
	}

	@Override
	public void registerCompletionHandler(Runnable r) {
		addCompletionHandler(r);
	}


	protected boolean bindSocket(ShutdownTarget mt,String prtName){
		return reportFailure(mt,prtName);
	}

	protected ProxyRequest getServer() {
		return server;
	}

	protected boolean startSession(Subcomponent mb){
		return addChild(mb);
	}

	protected String getPath() {
		return path;
	}

	/**
	 * The port value is used as the failure code.
	 */
	protected boolean handlePort(int port){
		return failWith(port);
	}
	
	protected void setOsaPort(int osaport2) {
		this.osaPort = osaport2;		
	}
	
	protected Runnable getCallback() {
		return callback;
	}

	protected Runnable createCallback(CompletionResult unboundTask) {
		return finishTask(unboundTask);
	}

	protected void scheduleTimeout(long delay, Runnable unbind) {
		schedule(delay, unbind);		
	}

	protected IntHandler getPortListener() {
		return this.portListener;
	}

	protected Listener getListeners() {
		return listeners;		
	}

	protected OctoLogMessageReceiver getLogReceiver() {
		return this.logReceiver;
	}
	
	protected NetworkStatusService getStatusService() {
		return statusService;
	}


	@Override
	public int getOsaPort() {
		return osaPort;
	}

	@Override
	public void signalAndStopMT(String disposalMsg) {
		component.scheduleFromAnyThread( new ShutdownTask(this, disposalMsg) );
	}


	protected boolean attach(Subcomponent mb){
		return attachChild(mb);
	}
	
}
