package prirono.playback;

import prirono.Log;
import prirono.StatusListener;
import prirono.client.ProtocolConstants;
import prirono.client.XmlSession;
import prirono.collections.util.HashMap;
import prirono.osa2.listeners.ProblemListener;
import prirono.osa2.listeners.ProgressListener;
import prirono.syncexec2.Signal;

/**
 * The part of a stream player or stream pusher that runs on the system's component: it gets an
 * XML session of its kind ("pull" or "push") from the SessionOwner once the system is connected
 * to the client, opens its session on it, and reports the session's progress and problems. The
 * wrapper (StreamPlayer, StreamPusher) only schedules tasks on it.
 */
public abstract class StreamCore extends StreamCoreHost
{
	/**
	 * Wait before a session is opened again after a problem.
	 */
	private static final long RETRY_DELAY = 2000;

	private static int idCounter = 0;

	/**
	 * Unique among the cores, from 1.
	 */
	public final int id;

	/**
	 * Type of the XML session, "pull" or "push".
	 */
	private final String kind;

	private final StreamSuperClass wrapper;

	/**
	 * Gets the problems of this core; without one they go to the system's problem listener.
	 */
	public ProblemListener problemListener = null;

	/**
	 * Gets the per mille status updates of the session.
	 */
	public ProgressListener progressListener = null;

	/**
	 * Whether the stream info is wanted; set by initialize of the stream player.
	 */
	public boolean getInfo = false;

	/**
	 * Options sent with the open of the session.
	 */
	protected final HashMap options = new HashMap();

	/**
	 * True while the core wants a session and has none.
	 */
	private boolean pending = false;
	private boolean buffering = false;
	private int permille = -1;
	private final StatusListener permilleListener = new PermilleListener(this);
	private final Runnable applyPendingTask = new ApplyPendingTask(this);

	protected StreamCore(final String kind, final SessionOwner playerBase, final StreamSuperClass wrapper)
	{
		super(playerBase);
		this.id = nextId();
		this.kind = kind;
		this.wrapper = wrapper;
	}

	private static synchronized int nextId()
	{
		return ++idCounter;
	}

	/**
	 * The current session, null before the first one.
	 */
	protected abstract AbstractSession getSession();

	/**
	 * Creates and starts the session on the XML session.
	 */
	protected abstract void openSession(XmlSession xmlSession);

	/**
	 * Called when the current session has ended, before its problem is reported.
	 */
	protected void onSessionEnded()
	{
		// Nothing is kept per session here.
	}

	private String logTag()
	{
		return "stm" + this.kind;
	}

	/**
	 * Opens a session unless one is running. Without a connection to the client the session is
	 * opened once the system connects.
	 */
	public void initialize()
	{
		if (isShutdown()) {
			Log.log("Initialize called on a closed " + this.kind + " core.", 10, logTag());
			return;
		}
		if (!isStarted()) {
			start();
		}
		host(this);
		final AbstractSession session = getSession();
		if (session != null && !session.isShutdown()) {
			Log.log("Initialize called, but the " + this.kind + " session is still running.", 15, logTag());
			return;
		}
		this.options.put(ProtocolConstants.PULL_STREAM_TYPE_NEEDED, this.getInfo ? "true" : "false");
		this.wrapper.setStatus(StreamSuperClass.STATUS_INITIALIZING);
		this.pending = true;
		applyPending();
	}

	/**
	 * Opens a new session after a wait, so that a session failing at once is not reopened in a
	 * busy loop.
	 */
	protected final void initializeNoBusyLoop()
	{
		if (isShutdown()) {
			return;
		}
		this.pending = true;
		scheduleAfter(RETRY_DELAY, this.applyPendingTask);
	}

	/**
	 * Opens the wanted session if the system is connected to the client; otherwise the system
	 * calls this again once it is.
	 */
	void applyPending()
	{
		if (isShutdown() || !this.pending) {
			return;
		}
		final AbstractSession previous = getSession();
		if (previous != null && !previous.isShutdown()) {
			this.pending = false;
			return;
		}
		final XmlSession xmlSession = this.playerBase.createXmlSession(this.kind);
		if (xmlSession == null) {
			Log.log("Not connected to the client yet; the " + this.kind + " session opens once it is.", 15, logTag());
			return;
		}
		this.pending = false;
		openSession(xmlSession);
		final AbstractSession session = getSession();
		if (session == null || session == previous) {
			// openSession reported why it opened none.
			Log.log("No " + this.kind + " session was opened.", 10, logTag());
			this.wrapper.setStatus(StreamSuperClass.STATUS_UNINITIALIZED);
			return;
		}
		session.statusListener = this.permilleListener;
		session.addRunnable(new SessionEndTask(this, session));
	}

	/**
	 * The session has ended: the wrapper is uninitialized again and any problem but a user stop
	 * is reported.
	 */
	static void sessionEnded(final StreamCore core, final AbstractSession session)
	{
		// A session that was replaced meanwhile is not reported.
		if (session != core.getSession()) {
			return;
		}
		core.onSessionEnded();
		setBuffering(core, false);
		if (core.isShutdown()) {
			return;
		}
		final prirono.client.Problem problem = prirono.client.Problem.fromComponentDefault(session);
		Log.log("The " + core.kind + " session ended: " + problem, 15, core.logTag());
		core.wrapper.setStatus(StreamSuperClass.STATUS_UNINITIALIZED);
		if (problem != null && !problem.hasItem("userstop")) {
			core.reportProblem(problem);
		}
	}

	/**
	 * Gives the problem, translated, to the problem listener of this core, or to the system's
	 * one when this core has none. A null problem is ignored.
	 */
	protected void reportProblem(final prirono.client.Problem problem)
	{
		if (problem == null) {
			return;
		}
		final ProblemListener listener = this.problemListener != null ? this.problemListener
				: this.playerBase.problemListener;
		if (listener == null) {
			Log.log("No problem listener for problem " + problem, 10, logTag());
			return;
		}
		listener.gotProblem(this.playerBase.toProblem(problem));
	}

	/**
	 * Runs the task once this core has shut down, e.g. the callback of close.
	 */
	void addTask(final Runnable task)
	{
		addRunnable(task);
	}

	/**
	 * Shuts this core down with the signal; its session is closed with it.
	 */
	void addTask(final Signal signal)
	{
		shutdown(signal.getStatusCode(), signal);
	}

	@Override
	protected void onShutdownEnd()
	{
		this.pending = false;
		this.wrapper.setStatus(StreamSuperClass.STATUS_CLOSED);
	}

	static void setBuffering(final StreamCore core, final boolean buffering)
	{
		if (core.buffering != buffering) {
			core.buffering = buffering;
			Log.log(buffering ? "Buffering." : "Buffering done.", 15, core.logTag());
		}
	}

	/**
	 * A changed per mille goes to the progress listener.
	 */
	static void setPermille(final StreamCore core, final int permille)
	{
		if (core.permille == permille) {
			return;
		}
		core.permille = permille;
		if (core.progressListener != null) {
			core.progressListener.gotProgress(permille);
		}
	}
}
