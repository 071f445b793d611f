package prirono.playback;

import prirono.Log;
import prirono.osa2.listeners.TimeInfoListener;

/**
 * Task of StreamPlayer.requestTimeInfo: asks the current play session for its time info once.
 */
public class RequestTimeInfoTask implements Runnable
{

	/*PKG*/final StreamPlayer player;
	private final TimeInfoListener listener;

	RequestTimeInfoTask(final StreamPlayer player, final TimeInfoListener listener)
	{
		this.player = player;
		this.listener = listener;
	}

	@Override
	public void run()
	{
		Log.log("requestTimeInfo called", 15, "stmplw");
		// The listener gets the answer of this request only; requestTimeInfoOnNewFrame sets the
		// one for every frame.
		StreamPlayer.coreOf(this.player).requestTimeInfo(this.listener);
	}

}
