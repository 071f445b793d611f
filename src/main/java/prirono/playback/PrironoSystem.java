package prirono.playback;

import prirono.ConfigFactory;
import prirono.Log;
import prirono.LogHandler;
import prirono.osa2.listeners.PrironoLauncher;
import prirono.osa2.listeners.ProblemListener;
import prirono.osa2.listeners.ProgressListener;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.BaseCodec;

/**
 * This class is the base building stone for Prirono system. It is used to
 * create the stream players and stream pushers.
 * 
 * @see StreamPlayer
 */
public class PrironoSystem
{
	/**
	 * Every public setter below schedules a task on core.component instead of touching core
	 * directly. The state is then changed later, on the component's own thread, not before the
	 * setter returns.
	 */
	protected final SessionOwner core;

	/**
	 * Set by enableLog and cleared by the next constructor that runs. Only that one component's
	 * environment is added as a log filter.
	 */
	private static boolean logEnabled = false;

	public static final String MEDIA_PLAYER_FLASH = "flashplayer";
	public static final String MEDIA_PLAYER_FLASH_ANDROID = "androidflashplayer";
	public static final String MEDIA_PLAYER_VITAMIO_ANDROID = "androidvitamioplayer";
	public static final String MEDIA_PLAYER_BUYDRM_ANDROID = "androidbuydrmplayer";
	public static final String MEDIA_PLAYER_ANDROID_NATIVE = "androidmediaplayer";
	public static final String MEDIA_PLAYER_WINDOWS_MEDIA_PLAYER = "windowsmediaplayer";
	public static final String MEDIA_PLAYER_IOS_NATIVE = "iosmplayer";
	public static final String MEDIA_PLAYER_IOS_SHOUTCAST = "iosscplayer";
	public static final String WINMEDIA_3IVX_HLS_ADAPTER_PLAYER = "winmedia3ivxhlsplayer";

	/**
	 * Enables the log. The log may go to the console and/or to a file.
	 * 
	 * @param console
	 *            whether to log to the console.
	 * @param logPath
	 *            path of the log file.
	 */
	public static void enableLog(boolean console, String logPath)
	{
		// Each call builds a new handler and passes it to Log.addHandler. The flag is then armed
		// for the next system created.
		LogHandler logHandler = new LogHandler();
		logHandler.setConsole(console);
		logHandler.setLogPath(logPath);
		logHandler.setServer(false);
		Log.addHandler(logHandler);
		logEnabled = true;
	}

	// ---------------------------------------------------------------------------------------------------------------

	private PrironoSystem(SyncTSComponent component, PrironoLauncher client, String displayName,
							String userAgent, String userAgentFlags, boolean startComponent)
	{
		core = new SessionOwner(component, client, displayName, userAgent, userAgentFlags);
		// Attach the log to the first component created after enableLog
		if (PrironoSystem.logEnabled) {
			Log.addFilter(component.getEnvironment());
			// Clearing the flag means a system created after this one gets no filter unless
			// enableLog is called again.
			PrironoSystem.logEnabled = false;
		}

		// The public constructors always pass true, so their component is started here.
		if (startComponent) {
			core.component.start(core);
		}
	}

	/**
	 * Constructor for system instance.
	 * 
	 * @param client
	 * @param playerNameOpt
	 *            - can be null
	 * @param playerVersionOpt
	 *            - can be null
	 */
	public PrironoSystem(final PrironoLauncher client, final String playerNameOpt, final String playerVersionOpt)
	{
		// The player name becomes displayName, the player version becomes userAgent, and
		// userAgentFlags is null.
		this(SyncTSComponent.create(ConfigFactory.getDefault(), "cpctrl",
									8), client,
				playerNameOpt, playerVersionOpt, null, true);
	}

	/**
	 * Short cut for needing only version as optional information.
	 * 
	 * @param client
	 * @param playerVersionOpt
	 */
	public PrironoSystem(final PrironoLauncher client, final String playerVersionOpt)
	{
		// Passes an empty string, not null, as the player name.
		this(client, "", playerVersionOpt);
	}

	/**
	 * @return version string of this Prirono system
	 */
	public final String version()
	{
		// Fixed build string. It does not reflect the player version passed to the constructor.
		return "131001A@head";
	}

	/**
	 * Writes the platform description into a fresh buffer on each call, then encodes it with
	 * BaseCodec.
	 */
	public static String platformIdentificationInBase64()
	{
		prirono.util.OctoBuffer buffer = new prirono.util.OctoBuffer();
		prirono.platform2.PlatformWriter.writePlatform(buffer);
		return BaseCodec.bufferToString(buffer);
	}

	/**
	 * Like every setter here, this returns at once. The language is applied when the task runs.
	 */
	public final void setProblemMessageLanguage(String language)
	{
		core.component.scheduleFromAnyThread(new SetProblemMessageLanguageTask(this, language));
	}

	/**
	 * Method to start underlying services.
	 */
	public final void open()
	{
		core.component.scheduleFromAnyThread(new OpenTask(this));
	}

	/**
	 * Use this listener to get information about Prirono system startup
	 * phase. This is optional.
	 * 
	 * @param listener
	 */
	public final void setStartupListener(ProgressListener listener)
	{
		core.component.scheduleFromAnyThread(new SetProgressListenerTask(this, listener));
	}

	/**
	 * Set a global problem listener to process problems and errors. NULL
	 * listener will remove previous listener, if any.
	 * 
	 * @param listener
	 */
	public final void setProblemListener(ProblemListener listener)
	{
		core.component.scheduleFromAnyThread(new SetProblemListenerTask(this, listener));
	}

	public final void addPlayerNameAndVersion(String displayName, String playerVersion,
											  String userAgentFlags)
	{
		core.component.scheduleFromAnyThread(new AddPlayerNameAndVersionTask(this, displayName,
																				playerVersion,
																				userAgentFlags));
	}

	/**
	 * This method should be called to create stream player representing single
	 * stream or channel to play.
	 * 
	 * @param octolink
	 *            - link of the stream to play
	 * @return {@link StreamPlayer} instance.
	 */
	public StreamPlayer createStreamPlayer(final String octolink)
	{
		// Construction only creates the player's core. initialize and requestPlay must still be
		// scheduled on the player.
		return new StreamPlayer(octolink, this);
	}

	public final StreamPusher createStreamPusher(String octolink, String machineId, final String host)
	{
		return new StreamPusher(octolink, machineId, host, this);
	}

	/**
	 * Close the Prirono system and clean up allocated resources.
	 * 
	 * @param callback
	 *            to be called at shutdown.
	 */
	public final void close(final Runnable callback)
	{
		// The callback is queued as a shutdown task after the log flush. A null callback is
		// skipped.
		core.component.scheduleFromAnyThread(new CloseSystemTask(this, callback));
	}

	/**
	 * Sync-composable component backed by this object. See <tt>prirono.syncexec2</tt>
	 * 
	 * @return component.
	 */
	public final SyncTSComponent component()
	{
		return this.core.component;
	}
}
