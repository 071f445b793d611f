package prirono.playback;

import prirono.Log;

/**
 * Task that either reports that the XML receiver no longer takes all input or
 * removes a receiver.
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
			Log.log("XmlReceiver is not taking all input anymore.", 15,
					AbstractSession.logTagOf(this.owner));

			// The session itself takes the client's input again.
			AbstractSession.sessionClientOf(this.owner).setNodeSink(this.owner);
		}
		else {
			// Only reached when inputClosed is false. The given receiver gets no more input.
			AbstractSession.listenersOf(this.owner).remove(this.receiver);
		}

	}

}
