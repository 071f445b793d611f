/*
 * Balancer connection bound to one SplitPipe. The constructor installs itself as the pipe's
 * listener and sets up statistics when the pipe's owner has a wrapper. Each item received is
 * attached to this connection, and a shutdown is scheduled as soon as the pipe's write side is not
 * empty. onStop detaches the listener, then either shuts the pipe down when the pipe is already
 * closing, or records lastTime and writes a close when it is not.
 */
package prirono;

import prirono.syncexec2.CompletionResult;

public final class SplitConnection extends BalancerConnection {
	
	final SplitPipe owner3;
	
	public SplitConnection(SplitPipe stream) {
		
		super(stream.attempt.task);
		
		this.owner3 = stream;
		
		if(stream.listener != null) {
			
			// We already have a connection for this stream.
			// This should never happen.
			Assert.ensure(false, "prirono.socket3.stream.split.SplitConnection.java(SplitConnection.java:21)");
			
		}
		
		stream.listener = this;
		
		if(stream.owner.wrapper != null) initStats(stream.owner.wrapper);
		
	}
	
	@Override
	protected void onItem(BlockBase m) {
		
		((DataBlock) m).attach(this);
		
		if(!owner3.isWriteEmpty()) {
			scheduleShutdown();
		}
		
	}
	
	@Override
	protected int defaultTimeout() {
		// A closing pipe gets the short timeout of 4000 instead of 20000.
		return owner3.closing ? 4000 : 20000;
	}
	
	void initStats(PipeWrapper l) {
		
		final PipeWrapper stats = l.subScope(owner3.channelId+owner3.parent.name).toStats();
		
		initMetrics(new StatsRegistry(stats));
		l.addRunnable(prirono.util.RunnableFactory.wrapIeDefault(stats));
		
		// sendFirst and sendLast belong to the pipe and are created only by the first connection
		// that sets up stats. sendLast's total starts at 0.
		if(owner3.sendFirst == null) {
			final PipeWrapper elapsed = stats.toStats();
			owner3.sendFirst = elapsed.flaggedCounter("gotRate", 64, true);
			owner3.sendLast = elapsed.counter("gotBytes", 116);
			owner3.sendLast.setTotal(0);
			owner3.pipe.addRunnable(prirono.util.RunnableFactory.wrapIeDefault(elapsed));
		}
		
	}
	
	void closeConnection(CompletionResult r) {
		
		this.finish(r);
		
	}
	
	@Override
	protected void onStop() {
		
		owner3.listener = null;
		
		// Nothing more is done when the pipe itself is already closed.
		if(!owner3.pipe.isClosed()) {
			
			if(owner3.closing) {
				owner3.shutdown("Closed by peer and now by us");
				
			} else {
				
				if(getStatusCode() == 40125) {
					// Status 40125 stores the fixed value -4294967296 instead of the current time.
					owner3.lastTime = -4294967296L;
				} else {
					owner3.lastTime = component.now();
				}
				owner3.writeClose();
			}
		}
		super.onStop();
	}
	
	@Override
	public final String toString() {
		return "SplitConnection."+owner3.channelId+owner3.parent.name+"["+owner3.pipe+"]";
	}
	
}
