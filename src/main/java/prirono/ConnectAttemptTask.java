/*
 * Runnable that runs once name resolution for the target has finished. It combines the resolved
 * address with the target's port into a TCP address, records that address on the callback, and
 * opens the connection without any proxy.
 */
package prirono;

import prirono.syncexec2.ResolveOperation;
import prirono.util.OctoBuffer;

/*
    Connects directly to the resolved address of the target, or fails if resolving gave no address.
*/
public class ConnectAttemptTask implements Runnable {
	final HttpAddress owner;
	private final DigestAuthConnection callback;
	private final ResolveOperation addressSource;
	private final HostPort target;
	private final OctoBuffer buffer;
	ConnectAttemptTask(HttpAddress owner, DigestAuthConnection callback, ResolveOperation addressSource, HostPort target, OctoBuffer buffer) {
		this.owner = owner;
		this.callback = callback;
		this.addressSource = addressSource;
		this.target = target;
		this.buffer = buffer;
	}
	public void run() {
		// Nothing is done if the callback has already finished.
		if (callback.isFinished())
			return;
		Address address = addressSource.getAddress();
		if (address == null) {
			callback.fail(40017);
			return;
		}
		// Only the port comes from target; its host was what resolution turned into the address.
		TcpAddress2 baseAddress = new TcpAddress2(new HostPort2(address, target.getPort()));
		callback.setAddress(new HttpAddress(baseAddress, owner.options, owner, owner.credentials, null));
		HttpAddress.connectThrough(owner, callback, baseAddress, ConnectOptions.DIRECT, buffer);
	}
}
