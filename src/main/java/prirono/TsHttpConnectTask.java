/*
 * Completion step for an HTTP proxy test's connection attempt. It stores the connected stream on
 * the owner. When the owner came from a component, it records the socket's local address as the
 * best IP on the timer service's system. A loopback local address is replaced by the platform
 * mapping of the configured local address when one exists. It then sets option 6 to 0, advances
 * the test with doStep, and runs onConnected last.
 */
package prirono;

import prirono.platform2.Platform;

public class TsHttpConnectTask implements Runnable {
	final HttpProxyTest owner;

	private final ConnectingStream target;

	private final HostPort2 localAddress;

	private final Runnable onConnected;

	TsHttpConnectTask(HttpProxyTest owner, ConnectingStream connecting, HostPort2 addr, Runnable r) {
		this.owner = owner;
		target = connecting;
		localAddress = addr;
		onConnected = r;
	}

	public void run() {
		HttpProxyTest.setConnection(owner, target.getStream());
		if (HttpProxyTest.isFromComponent(owner)) {
			final HostPort2 localEnd = HttpProxyTest.getConnection(owner).getRoot().getLeafType();
			if (HttpProxyTest.isLogging(owner)) {
				Log.log("We should be connected to " + target.getRoute() + " now. Local end of the socket is "
						+ localEnd, 20, "pe.TsHTTP");
			}
			Address addr = localEnd.getAddress();
			// The loopback address is kept if the platform returns no mapping.
			if (addr.isLoopback()) {
				final Address platformAddr = Platform.getInstance().mapAddress(localAddress.getAddress());
				if (platformAddr != null) {
					Log.log("Since platform independent localip is " + addr
							+ " we will instead use the platform dependend ip " + platformAddr, 15, "pe.TsHTTP");
					addr = platformAddr;
				}
			}
			owner.component.getTimerService().system.setBestIp(addr);
		}
		HttpProxyTest.getConnection(owner).setOption(6, Integer.valueOf(0));
		HttpProxyTest.doStep(owner, HttpProxyTest.getConnection(owner));
		onConnected.run();
	}

}
