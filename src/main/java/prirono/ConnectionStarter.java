/*
 * Once a base connecting stream has settled, wraps its connection with the owner's shaper and
 * attaches the result to the shaped stream. When the base has no connection, it instead finishes
 * the base as failed and fails the shaped stream with the base as the cause.
 */
package prirono;

import prirono.syncexec2.Signal;

public class ConnectionStarter implements Runnable {
	final ShapedNode owner;
    private final ConnectingStream base, shaped;

    ConnectionStarter(ShapedNode owner, ConnectingStream base, ConnectingStream shaped)
	{this.owner = owner; this.base = base; this.shaped=shaped;}
    @Override
    public void run() {
	ConnectionContext2 connection=base.getStream();
	if (connection != null) {
	    ShapedStream shapedStream = new ShapedStream(connection, owner.shaper);
	    shaped.attachStream(shapedStream);
	} else {
		base.finish(Signal.FAILED);
		shaped.failWithSocket(base, "shapedbase");
	}
   }
}
