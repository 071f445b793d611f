/*
 * Connects through a delegate made on a second component and moves the connected socket over to
 * this packet's own component. The constructor invokes ConnectDelegateTask on component2 and fails
 * with 40045 when that invoke is refused. connectDelegate builds the delegate with component2's
 * socket system and watches it finish through ShutdownTask2. finishConnect moves the sink on
 * success and leaves this packet running; otherwise, or if the move fails, it shuts down with the
 * result. An unsuccessful shutdown invokes FlushTask3 on component2.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;

public final class SocketAddressPacket extends ErrorResult
{
	ErrorResult delegate;
	final AbstractPacketFactory target;
	private final SyncTSComponent component2;
	private final ConnectOptions connector;
	private final prirono.util.OctoBuffer stream;

	SocketAddressPacket(final AbstractPacketFactory target,
	                    final SocketSystem system,
	                    final SyncTSComponent component, final ConnectOptions co,
	                    final prirono.util.OctoBuffer context)
	{
		super(system, target);
		this.target = target;
		this.component2 = component;
		this.connector = co;
		this.stream = context;
		// The component parameter here is the one stored as component2, not the inherited
		// component.
		if(!component.invoke(new ConnectDelegateTask(this)))
		{
			Log.log("Connect to " + target + " fails because "
					+ component + " is shut down", 12, "socksys");
			this.fail(40045);
		}
	}

	private void connectDelegate()
	{
		delegate = this.target.create(this.component2.getSocketSystem(), this.connector, this.stream);
		// A delegate of this same class is rejected by assertion.
		if (delegate instanceof SocketAddressPacket)
		{
			Assert.require(false, "prirono.socket3.packet.SocketAddressPacket.java(SocketAddressPacket.java:112)");
		}
		delegate.whenDone(new ShutdownTask2(this));
	}
	private void finishConnect()
	{
		prirono.syncexec2.CompletionResult finalResult;
		if (delegate.isSuccess())
		{
			final ErrorSink sink = delegate.getSink();
			// When the move succeeds the ForwardingListener carries on, and no shutdown is invoked
			// here.
			if(sink.moveTo(component, new ForwardingListener(this))) 
			{
			
				return;
			}
			Log.log("Couldn't move freshly connected socket "+sink, 138, "socksys");
			finalResult = prirono.syncexec2.Results.FAILURE;
		} else
		{
			finalResult = prirono.syncexec2.Reasons.from(delegate, "xcomponent packet");
		}
		component.invoke(shutdownRunnable(finalResult));
	}
	@Override
	protected void onShutdown()
	{
		if (!this.isSuccess())
		{
			this.component2.invoke(new FlushTask3(this));
		}
	}

	static void connectDelegateOf(SocketAddressPacket packet) {
		packet.connectDelegate();
	}

	static void finishConnectOf(SocketAddressPacket packet) {
		packet.finishConnect();
	}
}
