/*
 * Connection handle exposing inbound and outbound packet factories, a coded configure hook, and a
 * move to another component.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;

public interface ErrorSink extends EventDispatcher, ConnectionHandle2, Base {
	AbstractPacketFactory getInbound();
	AbstractPacketFactory getOutbound();
	Object configure(int code, Object arguments);
	boolean moveTo(SyncTSComponent target, ResultListener finalCallback);
}
