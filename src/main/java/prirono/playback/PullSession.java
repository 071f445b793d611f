package prirono.playback;

import prirono.Log;
import prirono.LogSink;
import prirono.client.Problem;
import prirono.client.ProblemFactory;
import prirono.client.XmlSession;
import prirono.collections.util.CircularArrayList;
import prirono.collections.util.HashMap;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.BaseCodec;
import prirono.util.ContextException;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlNodeBase;

/**
 * The "pull" session of one stream player on the client: opens the stream, resolves its listen
 * info and hosts the play sessions, one of them current. Session events go to the listener.
 */
public final class PullSession extends AbstractSession
{
	/**
	 * Set by the player before start.
	 */
	public boolean autoPlay = false;
	/**
	 * Makes every play command ask for time info on new frames.
	 */
	public boolean wantsTimeInfo = false;
	/**
	 * Makes "umeta" messages reach the listener.
	 */
	public boolean wantsUMetaData = false;
	/**
	 * Gets the url of each authorization request of the client; null ignores them.
	 */
	public LogSink authSink = null;
	/**
	 * Run each time the session is open and no play session plays.
	 */
	public Runnable resumeTask = null;

	/**
	 * Name of the session in the logs of its play sessions.
	 */
	final String name;

	/**
	 * Gets the stream and play events.
	 */
	final PlayerEventListener listener;

	/**
	 * Resolves the listen info: live or on-demand, duration, DVR and seek mode.
	 */
	final ListenInfoResolver streamState;

	/**
	 * Told, once the open is complete and authorized, that the session runs.
	 */
	final PullReadyCallback readyCallback;

	private final String streamName;
	private final XmlNodeBase config;
	private final MediaPlayer[] players;
	private final HashMap options;
	private final HashMap streamParams;
	private final HashMap authParams;

	/**
	 * Play sessions added before the session was open, started in order once it is.
	 */
	private final CircularArrayList waitingPlays = new CircularArrayList();
	private PlaySession currentPlay = null;
	private PullSessionOpener opener = null;
	private boolean open = false;
	private String authId = null;
	private XmlNode pendingAuthorization = null;
	private int requestCounter = 0;

	public PullSession(final SyncTSComponent component, final XmlSession xmlSession,
		final PlayerEventListener listener, final String streamName, final XmlNodeBase config,
		final MediaPlayer[] players, final HashMap options, final HashMap streamParams,
		final HashMap authParams)
	{
		super(streamName, component, xmlSession);
		this.listener = listener;
		this.streamName = streamName;
		this.config = config;
		this.players = players;
		this.options = options;
		this.streamParams = streamParams;
		this.authParams = authParams;
		this.name = "pull" + xmlSession;
		this.streamState = new ListenInfoResolver(this);
		this.readyCallback = new PullReadyCallback(this);
	}

	@Override
	protected void onStart()
	{
		// The variant and stat id come from the system configuration, when it has them.
		String variant = null;
		String statId = null;
		if (this.config != null) {
			variant = this.config.resolveEntityOrDefault(VARIANT_ATTR, null);
			statId = this.config.resolveEntityOrDefault(PULL_OPEN_STATID, null);
		}
		Log.log("Opening pull session for " + this.streamName + " with " + this.players.length + " media player(s).", 15,
				this.logTag);
		// The unexpanded link keeps its arguments; the open attributes overwrite the options.
		this.opener = new PullSessionOpener(this, this.streamName, variant, statId);
		this.opener.addOptions(this.options);
		this.opener.addOptions(this.authParams);
		this.opener.addLinkOptions(this.streamParams);
		attachChild(this.opener);
		this.opener.addRunnable(new StateCheckTask(this));
		this.opener.start();
	}

	@Override
	public boolean isReady()
	{
		return this.open && !isShutdown();
	}

	/**
	 * The opener of the session; the state check reads its outcome once it is done.
	 */
	static PullSessionOpener sessionOf(final PullSession session)
	{
		return session.opener;
	}

	/**
	 * The open is complete: the auth id of isopen is kept.
	 */
	static void finishSession(final PullSession session)
	{
		session.authId = session.opener.getAuthId();
		Log.log("Pull session open is complete (authid " + session.authId + ").", 15, session.logTag);
	}

	static void setRunning(final PullSession session, final boolean running)
	{
		session.open = running;
	}

	/**
	 * The open completed, but the session cannot run on it (isopen carried no auth id): the session
	 * ends with a retryable problem, which the player reports, so that it is opened again.
	 */
	static void retry(final PullSession session)
	{
		Log.log("Pull session open gave no authorization; the session ends to be retried.", 10, session.logTag);
		session.finish(ProblemFactory.retryable());
	}

	/**
	 * The open failed with the problem; the session ends with it.
	 */
	static void fail(final PullSession session, final Problem problem)
	{
		Log.log("Pull session could not be opened: " + problem, 10, session.logTag);
		session.finish(problem);
	}

	/**
	 * The open ended with a result that is no problem; the session ends with the code and it.
	 */
	static void failWithCode(final PullSession session, final int code, final Object result)
	{
		Log.log("Pull session open ended with " + result, 10, session.logTag);
		session.shutdown(code, result);
	}

	/**
	 * Called once the session runs: it resolves its listen info and starts the waiting play
	 * sessions.
	 */
	static void ready(final PullSession session, final String authId)
	{
		Log.log("Pull session is open and runs (authid " + authId + ").", 15, session.logTag);

		// The client chooses no player here, so the first media player is reported with osa seek;
		// the listen info then decides between osa seek and no seek.
		session.streamState.setPlayerInfo(session.players[0].name, false, true, false);
		session.attachChild(session.streamState);
		session.streamState.start();

		if (session.pendingAuthorization != null) {
			session.sendNode(session.pendingAuthorization);
			session.pendingAuthorization = null;
		}
		if (session.resumeTask != null) {
			session.resumeTask.run();
		}
		session.runPendingTasks();
		while (!session.waitingPlays.isEmpty()) {
			((PlaySession) session.waitingPlays.removeFirst()).attachAndStart(session);
		}
	}

	/**
	 * Starts the play session at once if the session is open, otherwise once it is.
	 */
	public void addPlaySession(final PlaySession playSession)
	{
		if (isShutdown()) {
			Log.log("Play session added to a closed pull session; it is not started.", 10, this.logTag);
			return;
		}
		if (isReady()) {
			playSession.attachAndStart(this);
		}
		else if (!this.waitingPlays.containsKey(playSession)) {
			this.waitingPlays.add(playSession);
		}
	}

	/**
	 * Makes the play session the current one and lets it receive the nodes of the session.
	 * 
	 * @return the task that removes it again when the play session ends.
	 */
	Runnable registerPlaySession(final PlaySession playSession, final boolean soleReceiver)
	{
		this.currentPlay = playSession;
		return createReceiver(playSession, soleReceiver);
	}

	boolean isCurrent(final PlaySession playSession)
	{
		return this.currentPlay == playSession;
	}

	/**
	 * Ids of requests (time probes) of this session: 1, 2, 3...
	 */
	int newRequestId()
	{
		return ++this.requestCounter;
	}

	/**
	 * Gives the listener the url of a play session, with its on-demand duration (ignored when -1).
	 */
	void deliverUrl(final String playerUrl, final long duration, final long offset, final boolean playAfter)
	{
		Log.log("Delivering url " + playerUrl + " (duration " + duration + ", offset " + offset + ").", 15, this.logTag);
		this.listener.gotNewOnDemandStreamDuration(duration);
		this.listener.gotUrl(playerUrl, offset, playAfter);
	}

	/**
	 * Sends the player's authorization to the client; before the session is open it is kept and
	 * sent on open, the last one winning.
	 */
	public void setAuthorization(final String authInfo, final String authHash)
	{
		final XmlNode node = new XmlNode("e");
		node.setAttribute(CMD_KEY, PULL_SETOPTIONS_CMD);
		node.setAttribute(PULL_SETOPTIONS_AUTHINFO, authInfo);
		node.setAttribute(PULL_SETOPTIONS_AUTHHASH, authHash);
		if (isReady()) {
			sendNode(node);
		}
		else {
			Log.log("Authorization kept until the pull session is open.", 15, this.logTag);
			this.pendingAuthorization = node;
		}
	}

	@Override
	protected void handleCommand(final XmlNode xml)
	{
		final String cmd = xml.resolveEntityOrDefault(CMD_KEY, "");
		if (cmd.equals(CMD_UMETA)) {
			if (!this.wantsUMetaData) {
				return;
			}
			try {
				final byte[] data = BaseCodec.BASE64.decode(xml.resolveEntityOrDefault(UMETA_PAYLOAD64, ""));
				this.listener.gotUMetaData(xml.resolveEntityOrDefault(STAT_KEY, ""), data);
			}
			catch (ContextException e) {
				Log.log("Bad payload in umeta: " + e, 10, this.logTag);
			}
		}
		else if (cmd.equals(PULL_REQPLAYERAUTH_CMD)) {
			final String url = xml.resolveEntityOrDefault(PULL_REQPLAYERAUTH_URL, "");
			if (this.authSink == null) {
				Log.log("Client asks for player authorization of " + url + ", but no authenticator is set.", 10, this.logTag);
			}
			else {
				this.authSink.write(url);
			}
		}
		else if (cmd.equals(PULL_STATUS_WARNING)) {
			Log.log("Status warning from client: " + xml.resolveEntityOrDefault(PULL_STATUS_WARNING_MSG, ""), 10, this.logTag);
		}
		else if (!this.listener.onXmlEvent(cmd, xml)) {
			Log.log("Unhandled command " + cmd + ": " + xml.toXmlString(), 15, this.logTag);
		}
	}

}
