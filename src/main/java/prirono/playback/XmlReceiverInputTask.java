package prirono.playback;

import prirono.Log;

/**
 * Task that either reports that the XML receiver no longer takes all input or
 * sets a new receiver.
 */
public class XmlReceiverInputTask implements Runnable
{

	/*PKG*/final AbstractSession owner;
	private final boolean inputClosed;
	private final prirono.client.NodeSink receiver;

	/*PKG*/XmlReceiverInputTask(final AbstractSession owner, final boolean inputClosed,
			final prirono.client.NodeSink receiver)
	{
		super();

		this.owner = owner;
		this.inputClosed = inputClosed;
		this.receiver = receiver;
	}

	@Override
	public void run()
	{
		// One task type serves two events. receiver is ignored when inputClosed is true.
		if (this.inputClosed) {
			Log.log((Object) "XmlReceiver is not taking all input anymore.", 15,
					AbstractSession.getLogTag(this.owner));

			// The client is told with the session itself as argument.
			AbstractSession.getClient(this.owner).onInputClosed(this.owner);
		}
		else {
			// Only reached when inputClosed is false. The given receiver replaces the current one.
			AbstractSession.getListeners(this.owner).setReceiver(this.receiver);
		}

	}

}
