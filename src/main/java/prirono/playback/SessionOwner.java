package prirono.playback;

import java.io.File;
import java.net.InetAddress;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.net.URLDecoder;
import java.net.UnknownHostException;

import prirono.ConnectionContext2;
import prirono.ExtendedContext;
import prirono.Log;
import prirono.Address;
import prirono.HostPort2;
import prirono.TcpAddress2;
import prirono.client.ProblemFactory;
import prirono.client.SocketSession;
import prirono.client.XmlExchange;
import prirono.client.XmlSession;
import prirono.collections.util.CircularArrayList;
import prirono.collections.util.InsertionOrderSet;
import prirono.osa2.listeners.PrironoLauncher;
import prirono.osa2.listeners.ProblemListener;
import prirono.osa2.listeners.ProgressListener;
import prirono.syncexec2.CancellableOperation;
import prirono.syncexec2.Signal;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.OctoBuffer;
import prirono.util.xml.XmlNodeBase;

/**
 * The core behind a PrironoSystem, run on its component: on open it has the launcher start the
 * client, connects (through ConnectorImpl) to the client's OSA port, and runs the XML exchange
 * over that connection, on which the stream cores open their sessions. A lost connection is
 * reconnected to the same address and port after a wait (auto-connect). It also keeps the media
 * players, the listeners of the system and the problem message language.
 */
public final class SessionOwner extends CancellableOperation implements ExtendedContext
{
	/**
	 * Wait before a lost or failed connection is opened again.
	 */
	private static final long RECONNECT_WAIT = 1000;

	/**
	 * Starts the client when the system is opened; may be null.
	 */
	final PrironoLauncher launcher;

	private final ConnectorImpl connector;

	/**
	 * The media players added, in order; the first is played with.
	 */
	private final CircularArrayList mediaPlayers = new CircularArrayList();

	/**
	 * Gets the progress of the startup: 0 on open, 1000 once connected.
	 */
	ProgressListener startupListener = null;

	/**
	 * Gets the problems of the system, and those of cores without a listener.
	 */
	ProblemListener problemListener = null;

	/**
	 * Translates problem messages; null when no translations are at hand.
	 */
	final ProblemTranslator messageLanguage;

	/**
	 * The stream cores, told when the system connects.
	 */
	private final InsertionOrderSet listeners = new InsertionOrderSet();

	private SocketSession socket = null;
	private XmlExchange exchange = null;

	/**
	 * Whether a lost or failed connection is opened again by itself; off during an explicit
	 * connect, on once connected.
	 */
	private boolean autoConnect = true;
	private boolean reconnectPending = false;
	private Runnable reconnectWait = null;
	private String address = null;
	private int port = -1;
	private boolean opened = false;

	SessionOwner(final SyncTSComponent component, final PrironoLauncher launcher, final String displayName,
		final String userAgent, final String userAgentFlags)
	{
		super(component);
		this.launcher = launcher;
		this.connector = new ConnectorImpl(this);
		// The name and version given to the system make the first media player.
		if (displayName != null && displayName.length() != 0) {
			this.mediaPlayers.add(new MediaPlayer(displayName, userAgent, userAgentFlags));
		}
		this.messageLanguage = createTranslator();
		addCompletionRunnable(new StopSocketTask(this));
	}

	/**
	 * The translations are the messages archive (prirono/messages.zip) shipped with the SDK; when
	 * the SDK is itself packed in an archive, the messages archive is copied out to a file first.
	 */
	private static ProblemTranslator createTranslator()
	{
		final URL location = SessionOwner.class.getResource("/prirono/messages.zip");
		if (location == null) {
			Log.log("The SDK holds no problem translations.", 15, "osys");
			return null;
		}
		try {
			File archive;
			if ("file".equals(location.getProtocol())) {
				archive = new File(URLDecoder.decode(location.getPath(), "UTF-8"));
			}
			else {
				archive = File.createTempFile("prirono-messages", ".zip");
				archive.deleteOnExit();
				final InputStream in = location.openStream();
				try {
					Files.copy(in, archive.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				finally {
					in.close();
				}
			}
			return new ProblemTranslator(archive.getPath(), null);
		}
		catch (Exception e) {
			Log.log("Cannot locate the problem translations: " + e, 10, "osys");
			return null;
		}
	}

	/**
	 * Opens the system once: the launcher is asked to start the client and connect to it.
	 */
	void open()
	{
		if (this.opened) {
			Log.log("Prirono system is opened already.", 10, "osys");
			return;
		}
		this.opened = true;
		Log.log("Opening Prirono system.", 15, "osys");
		reportStartup(0);
		if (this.launcher == null) {
			Log.log("No launcher was given; the system connects when told to.", 10, "osys");
			return;
		}
		this.launcher.launch(this.connector);
	}

	void addPlayerNameAndVersion(final String name, final String version, final String userAgentFlags)
	{
		if (name == null || name.length() == 0) {
			Log.log("Media player without a name is ignored.", 10, "osys");
			return;
		}
		// A player added again replaces the earlier one, keeping the order of the others.
		for (int i = 0; i < this.mediaPlayers.size(); i++) {
			if (((MediaPlayer) this.mediaPlayers.get(i)).name.equals(name)) {
				this.mediaPlayers.set(i, new MediaPlayer(name, version, userAgentFlags));
				return;
			}
		}
		this.mediaPlayers.add(new MediaPlayer(name, version, userAgentFlags));
	}

	/**
	 * @return the media players in order, null if none was added.
	 */
	MediaPlayer[] getMediaPlayers()
	{
		if (this.mediaPlayers.isEmpty()) {
			return null;
		}
		final MediaPlayer[] players = new MediaPlayer[this.mediaPlayers.size()];
		for (int i = 0; i < players.length; i++) {
			players[i] = (MediaPlayer) this.mediaPlayers.get(i);
		}
		return players;
	}

	/**
	 * @return the configuration of the system's environment.
	 */
	XmlNodeBase getConfig()
	{
		return this.component.getEnvironment().getConfig();
	}

	/**
	 * Runs the runnable on the component.
	 */
	void dispatch(final Runnable runnable)
	{
		this.component.scheduleFromAnyThread(runnable);
	}

	/**
	 * Runs the task once the system has shut down.
	 */
	void addShutdownTask(final Runnable task)
	{
		addRunnable(task);
	}

	/**
	 * Shuts the system down with the signal.
	 */
	void addShutdownTask(final Signal signal)
	{
		shutdown(signal.getStatusCode(), signal);
	}

	void attachListener(final StreamCore core)
	{
		this.listeners.add(core);
	}

	void detachListener(final StreamCore core)
	{
		this.listeners.remove(core);
	}

	/**
	 * A new XML session of the type on the connection to the client, null while not connected.
	 */
	XmlSession createXmlSession(final String type)
	{
		if (this.exchange == null || this.socket == null || this.exchange.isShutdown() || this.socket.isShutdown()) {
			return null;
		}
		final XmlSession session = this.exchange.createSession(type, null);
		session.start();
		return session;
	}

	/**
	 * The problem with its message in the problem message language ("" if none).
	 */
	Problem toProblem(final prirono.client.Problem problem)
	{
		String text = null;
		if (this.messageLanguage != null && this.messageLanguage.isLoaded()) {
			text = this.messageLanguage.getProblemText(problem);
		}
		return new Problem(problem, text == null ? "" : text);
	}

	private void reportProblem(final prirono.client.Problem problem)
	{
		if (this.problemListener == null) {
			Log.log("No problem listener for problem " + problem, 10, "osys");
			return;
		}
		this.problemListener.gotProblem(toProblem(problem));
	}

	private void reportStartup(final int permille)
	{
		if (this.startupListener != null) {
			this.startupListener.gotProgress(permille);
		}
	}

	/**
	 * Connects to the client's OSA port; a pending reconnect is dropped.
	 */
	static void openConnection(final SessionOwner owner, final String address, final int port)
	{
		if (owner.isShutdown()) {
			ConnectorImpl.setConnecting(owner.connector, false);
			return;
		}
		if (owner.reconnectWait != null) {
			owner.unregisterRunnable(owner.reconnectWait);
			owner.reconnectWait = null;
			owner.reconnectPending = false;
		}
		if (owner.socket != null && !owner.socket.isShutdown()) {
			Log.log("Already connected to the client at " + owner.address + ":" + owner.port, 10, "osys");
			ConnectorImpl.setConnecting(owner.connector, false);
			return;
		}
		owner.address = address;
		owner.port = port;
		Log.log("Connecting to the client at " + address + ":" + port, 15, "osys");
		final HostPort2 target;
		try {
			target = new HostPort2(new Address(InetAddress.getByName(address).getAddress()), port);
		}
		catch (UnknownHostException e) {
			owner.connectFailed("Unknown address of the client: " + address);
			return;
		}
		new TcpAddress2(target).createSession(owner.component).connectTo(owner);
	}

	/**
	 * The outcome of a connect: a ready connection gets the XML exchange.
	 */
	@Override
	public void handle(final OctoBuffer data, final ConnectionContext2 connection)
	{
		ConnectorImpl.setConnecting(this.connector, false);
		if (isShutdown()) {
			return;
		}
		if (connection == null || !connection.isOpen()) {
			connectFailed("Could not connect to the client at " + this.address + ":" + this.port);
			return;
		}
		Log.log("Connected to the client at " + this.address + ":" + this.port, 15, "osys");
		this.exchange = new XmlExchange(true, this.component);
		this.socket = new SocketSession(this.component, data, connection, "osys");
		this.exchange.setNodeSink(this.socket);
		this.socket.setNodeSink(this.exchange);
		attachChild(this.exchange);
		attachChild(this.socket);
		this.socket.addRunnable(new ConnectionLostTask(this, this.socket));
		this.exchange.start();
		this.socket.start();
		this.autoConnect = true;
		reportStartup(1000);
		// Cores that wait for a session open it now.
		final Object[] cores = this.listeners.keys();
		for (int i = 0; i < cores.length; i++) {
			this.component.scheduleFromAnyThread(new ApplyPendingTask((StreamCore) cores[i]));
		}
	}

	private void connectFailed(final String message)
	{
		ConnectorImpl.setConnecting(this.connector, false);
		Log.log(message, 10, "osys");
		reportProblem(ProblemFactory.connectIoError(message));
		if (this.autoConnect && this.address != null) {
			scheduleReconnect();
		}
	}

	/**
	 * The socket has ended: its sessions end with the exchange, and the connection is opened
	 * again if auto-connect is on.
	 */
	static void connectionLost(final SessionOwner owner, final SocketSession socket)
	{
		if (owner.socket != socket) {
			return;
		}
		owner.socket = null;
		final XmlExchange lost = owner.exchange;
		owner.exchange = null;
		if (lost != null) {
			// The sessions are told that no close of the client will come.
			lost.stop(Signal.CLOSE);
			lost.start2();
		}
		if (owner.isShutdown()) {
			return;
		}
		Log.log("The connection to the client was lost.", 10, "osys");
		owner.reportProblem(ProblemFactory.connectIoError("Connection to the client at " + owner.address + ":"
				+ owner.port + " was lost"));
		if (owner.autoConnect) {
			owner.scheduleReconnect();
		}
	}

	private void scheduleReconnect()
	{
		if (this.reconnectPending || isShutdown()) {
			return;
		}
		Log.log("Re-connecting in " + RECONNECT_WAIT + " ms.", 15, "osys");
		this.reconnectPending = true;
		this.reconnectWait = new Reconnector(this, this.address, this.port);
		scheduleAfter(RECONNECT_WAIT, this.reconnectWait);
	}

	static void clearReconnectWait(final SessionOwner owner)
	{
		owner.reconnectWait = null;
	}

	static void setReconnectPending(final SessionOwner owner, final boolean pending)
	{
		owner.reconnectPending = pending;
	}

	static void setAutoConnect(final SessionOwner owner, final boolean autoConnect)
	{
		owner.autoConnect = autoConnect;
	}

	static SocketSession socketOf(final SessionOwner owner)
	{
		return owner.socket;
	}
}
