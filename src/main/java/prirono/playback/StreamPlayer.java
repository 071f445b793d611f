package prirono.playback;

import prirono.Log;
import prirono.osa2.listeners.MultiStreamInfoListener;
import prirono.osa2.listeners.ProblemListener;
import prirono.osa2.listeners.StreamConfigurationListener;
import prirono.osa2.listeners.StreamInfoListener;
import prirono.osa2.listeners.StreamPlayerListener;
import prirono.osa2.listeners.StreamingAuthenticator;
import prirono.osa2.listeners.TimeInfoListener;
import prirono.osa2.listeners.UMetaDataListener;
import prirono.util.AttributeParser;
import prirono.util.ContextException;

/**
 * Objects of this class can be used to play certain stream.
 * 
 * @see PrironoSystem
 */
public final class StreamPlayer extends StreamSuperClass
{
	/**
	 * Status code to be used for {@link #getStatus()}.
	 * <p>
	 * This tells that play is initializing.
	 */
	public static final byte STATUS_PLAY_INITIALIZING = 3;

	/**
	 * Status code to be used for {@link #getStatus()}.
	 * <p>
	 * This tells that player is playing.
	 */
	public static final byte STATUS_PLAYING = 4;

	/**
	 * Created by and owned by this player. Tasks reach it through coreOf and run on the component
	 * thread.
	 */
	private final PullStreamPlayer core;

	@Override
	protected StreamCore getCore()
	{
		return this.core;
	}

	private final String name;

	protected StreamPlayer(String octolink, PrironoSystem sys)
	{
		this.core = new PullStreamPlayer(sys.core, octolink, this);
		// The core id keeps players on the same octolink apart, e.g. id 7 and link "x" give
		// "STMP-7-x".
		this.name = "STMP-" + this.core.id + "-" + octolink;
	}

	/**
	 * Initialize stream based on configured details.
	 * 
	 * @param wantsInfo
	 *            indicate if you want the information about stream.
	 */
	public void initialize(final boolean wantsInfo)
	{
		// wantsInfo is carried by the task. Nothing is initialized before the task runs.
		getCore().component.scheduleFromAnyThread(new InitializeTask(this, wantsInfo));
	}

	public String getOctolink()
	{
		return this.core.streamName;
	}

	@Override
	public byte getStatus()
	{
		return super.getStatus();
	}

	public void setListener(StreamPlayerListener listener)
	{
		this.core.component.scheduleFromAnyThread(new SetStreamPlayerListenerTask(this, listener));
	}

	/**
	 * Widens the protected superclass method to public for players.
	 */
	@Override
	public void setProblemListener(ProblemListener listener)
	{
		super.setProblemListener(listener);
	}

	public void setMultiStreamInfoListener(MultiStreamInfoListener listener)
	{
		this.core.component.scheduleFromAnyThread(new SetMultiStreamInfoListenerTask(this, listener));
	}

	public void setStreamInfoListener(StreamInfoListener listener)
	{
		this.core.component.scheduleFromAnyThread(new SetStreamInfoListenerTask(this, listener));
	}

	public void setStreamConfigurationListener(StreamConfigurationListener listener)
	{
		this.core.component.scheduleFromAnyThread(new SetStreamConfigurationListenerTask(this, listener));
	}

	public void setUMetaDataListener(UMetaDataListener listener)
	{
		this.core.component.scheduleFromAnyThread(new SetUMetaDataListenerTask(this, listener));
	}

	public void setStreamingAuthenticator(StreamingAuthenticator streamAuthenticator)
	{
		this.core.component.scheduleFromAnyThread(new SetStreamingAuthenticatorTask(this, streamAuthenticator));
	}

	@Override
	public String toString()
	{
		return this.name;
	}

	/**
	 * Use this method to give optional authentication credentials for streams
	 * supporting password protection.
	 * 
	 * @param username
	 * @param password
	 */
	public void setAuthorization(final String username, final String password)
	{
		// Credentials are held in the task until it runs on the component thread.
		this.core.component.scheduleFromAnyThread(new SetAuthorizationTask(this, username, password));
	}

	/**
	 * Play media from certain time position.
	 * 
	 * @param timePosition
	 */
	public void requestPlayOndemandTimePosition(long timePosition)
	{
		this.core.component.scheduleFromAnyThread(new SeekOndemandTimeTask(this, timePosition));
	}

	/**
	 * Play certain media time position.
	 * 
	 * @param mediaTimePosition
	 */
	public void requestPlayOndemandMediaTimePosition(long mediaTimePosition)
	{
		this.core.component.scheduleFromAnyThread(new SeekMediaTimeTask(this, mediaTimePosition));
	}

	/**
	 * Play certain permil position.
	 * 
	 * @param permilPosition
	 */
	public void requestPlayOndemandPermilPosition(final int permilPosition)
	{
		// Position in thousandths of the content. The range is not checked here.
		this.core.component.scheduleFromAnyThread(new SeekPermilTask(this, permilPosition));
	}

	/**
	 * Play live content starting from given time position.
	 * 
	 * @param timePosition
	 */
	public void requestPlayLiveTimePosition(long timePosition)
	{
		this.core.component.scheduleFromAnyThread(new SeekLiveTimeTask(this, timePosition));
	}

	/**
	 * Request current play session to abort.
	 */
	public void requestPlayAbort()
	{
		this.core.component.scheduleFromAnyThread(new PlayAbortTask(this));
	}

	/**
	 * Request to play stream.
	 */
	public void requestPlay()
	{
		this.core.component.scheduleFromAnyThread(new PlayTask(this));
	}

	/**
	 * Play live with a given "latency", i.e. you play "latency" behind real
	 * time.
	 * 
	 * @param latency
	 */
	public void requestPlayLiveWithLatency(long latency)
	{
		this.core.component.scheduleFromAnyThread(new PlayLiveLatencyTask(this, latency));
	}

	/**
	 * Request time information for current stream.
	 * 
	 * @param listener
	 *            to call if the time information is available.
	 */
	public void requestTimeInfo(final TimeInfoListener listener)
	{
		this.core.component.scheduleFromAnyThread(new RequestTimeInfoTask(this, listener));
	}

	/**
	 * Set the listener for time information on new frames.
	 * 
	 * @param listener
	 */
	public void requestTimeInfoOnNewFrame(final TimeInfoListener listener)
	{
		this.core.component.scheduleFromAnyThread(new SetTimeInfoListenerTask(this, listener));
	}

	/**
	 * Computes the maximum live latency from a problem with the "tooold" ID.
	 * 
	 * @param problem
	 * @return 0 if problem is not a valid too old problem.
	 */
	public static long getMaxLiveLatencyFromToooldProblem(final Problem problem)
	{
		Log.log("getMaxLiveLatencyFromToooldProblem called for problem: " + problem, 15, "stmplw");

		// Requires at least five arguments, although only indexes 1 to 3 are read.
		if (problem.hasProblemId("tooold") && problem.numArguments("tooold") >= 5) {
			try {
				final long where = AttributeParser.parseLong(problem.getArgument("tooold", 1));
				final long available = AttributeParser.parseLong(problem.getArgument("tooold", 2));
				final long end = AttributeParser.parseLong(problem.getArgument("tooold", 3));

				// Example: where 10, available 100, end 30 gives 100 - 30 - 10 = 60. The result is
				// not clamped, so it can be zero or negative, and zero also means failure.
				return available - end - where;
			}
			catch (ContextException ignored) {
				// A parse failure gives the same 0 as a non-tooold problem. Only the log level
				// differs.
				Log.log("getMaxLiveLatencyFromToooldProblem called, but there was error parsing tooold problem arguments",
						5, "stmplw");
				return 0;
			}
		}

		Log.log("getMaxLiveLatencyFromToooldProblem called for non-tooold problem",
				15, "stmplw");
		return 0;
	}

	// --------------------------------------------------------------------------------------------------------------

	/**
	 * Sets a play attribute.
	 * 
	 * @param name
	 * @param value
	 */
	public void setPlayAttribute(final String name, final String value)
	{
		// Play attributes go to the play params, octolink options to the stream params and open
		// attributes to the auth params.
		this.core.component.scheduleFromAnyThread(new SetPlayAttributeTask(this, name, value));
	}

	/**
	 * Sets an octolink option.
	 * 
	 * @param name
	 * @param value
	 */
	public void setOctolinkOption(final String name, final String value)
	{
		this.core.component.scheduleFromAnyThread(new SetOctolinkOptionTask(this, name, value));
	}

	/**
	 * Sets an open attribute.
	 * 
	 * @param name
	 * @param value
	 */
	public void setOpenAttribute(final String name, final String value)
	{
		this.core.component.scheduleFromAnyThread(new SetOpenAttributeTask(this, name, value));
	}

	// --------------------------------------------------------------------------------------------------------------

	/**
	 * Get underlying {@link PullStreamPlayer} class.
	 * 
	 * @param streamPlayer
	 * @return core of the player.
	 */
	static PullStreamPlayer coreOf(final StreamPlayer streamPlayer)
	{
		// Package access for the tasks, which write listener fields on the core directly.
		return streamPlayer.core;
	}
}
