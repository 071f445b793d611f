package prirono.playback;

import prirono.Log;
import prirono.client.XmlSession;
import prirono.collections.util.HashMap;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.xml.XmlNode;

/**
 * The "push" session of one stream pusher on the client: asks the client to push the source at
 * the source address into the octolink, and keeps the push running until it is closed.
 */
public final class PushSession extends AbstractSession
{
	/**
	 * The octolink pushed to.
	 */
	final String octoLink;

	/**
	 * Address of the source the client pushes from.
	 */
	final String pushUrl;

	/**
	 * Ingest options: the source params and the source name.
	 */
	final HashMap ingestParams = new HashMap();

	/**
	 * The push password ("ppsw" of the push params), or null.
	 */
	final String password;

	/**
	 * Local put ("localput" of the push params), or null.
	 */
	final String localPut;

	private PushSessionOpener opener = null;
	private boolean open = false;

	public PushSession(final SyncTSComponent component, final XmlSession xmlSession, final String streamName,
		final HashMap pushParams, final String sourceAddress, final String sourceName, final HashMap sourceParams)
	{
		super(streamName, component, xmlSession);
		this.octoLink = streamName;
		this.pushUrl = sourceAddress;
		if (sourceParams != null) {
			this.ingestParams.putAll(sourceParams);
		}
		if (sourceName != null) {
			this.ingestParams.put("machineid", sourceName);
		}
		this.password = pushParams == null ? null : (String) pushParams.get(PUSH_ATTR_PASSWD);
		this.localPut = pushParams == null ? null : (String) pushParams.get(PUSH_ATTR_LOCALPUT);
	}

	@Override
	protected void onStart()
	{
		Log.log("Opening push session for " + this.octoLink + " from " + this.pushUrl, 15, this.logTag);
		this.opener = new PushSessionOpener(this);
		attachChild(this.opener);
		this.opener.addRunnable(new PushOpenedTask(this));
		this.opener.start();
	}

	@Override
	public boolean isReady()
	{
		return this.open && !isShutdown();
	}

	/**
	 * Called when the opener is done: the push runs from now on, or the session ends with the
	 * opener's problem.
	 */
	static void opened(final PushSession session)
	{
		if (session.isShutdown()) {
			return;
		}
		if (!session.opener.isSuccessful()) {
			final Object result = session.opener.getResult();
			Log.log("Push session could not be opened: " + result, 10, session.logTag);
			if (result instanceof prirono.client.Problem) {
				session.shutdown(40029, result);
			}
			else {
				session.fail("Push session open ended with " + result);
			}
			return;
		}
		session.open = true;
		Log.log("Push session is open.", 15, session.logTag);
		session.runPendingTasks();
	}

	@Override
	protected void handleCommand(final XmlNode xml)
	{
		Log.log("Unhandled command in push session: " + xml.toXmlString(), 15, this.logTag);
	}
}
