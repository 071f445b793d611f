/*
 * MTEvent that holds a Callback in a private field read only by toString, which prints it as
 * MTEvtShutdownOpen(callback).
 */
package prirono.syncexec2;

import prirono.Callback;

public class ShutdownOpenEvent extends MTEvent {

	ShutdownOpenEvent( Callback type) {
		shutdown = type;
	}

	final private Callback shutdown;
	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		b.append( "MTEvtShutdownOpen(");
		b.append( shutdown);
		b.append( ")");
		return b.toString();
	}

}
