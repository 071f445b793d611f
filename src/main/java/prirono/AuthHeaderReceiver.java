package prirono;

import prirono.syncexec2.HttpResponseReader;

/**
 * A receiver of the authenticated response header.
 */
public class AuthHeaderReceiver implements Runnable {

	/**
	 * The object we work for.
	 */
	final HttpProxyTest owner;

	/**
	 * Runnable to receive the authenticated response header.
	 * @param owner the test
	 */
	AuthHeaderReceiver(final HttpProxyTest owner) {
		this.owner = owner;
	}

	/**
	 * Reads the authenticated response header from the proxy connection.
	 */
	public void run() {

		// The server is looked up only when logging is on.
		if (HttpProxyTest.isLogging(this.owner)) {
			HttpProxyTest
					.logMessage(
							this.owner,
							"receiveAuthenticatedHeader ["
									+ HttpProxyTest
											.getServer(this.owner) + "]");
		}

		// The third flag is the inverse of usesConnect, so it depends on whether the proxy is
		// reached through CONNECT.
		HttpResponseReader responseReader = new HttpResponseReader(HttpProxyTest
				.getConnection(this.owner), false,
				!HttpProxyTest.usesConnect(this.owner), true);

		// The callback gets this receiver and the reader, so it can reach the owner through
		// getOwner.
		HttpProxyTest
				.connectWith(
						this.owner,
						responseReader,
						new AuthHeaderCallback(this,
								responseReader));
	}

	static HttpProxyTest getOwner(final AuthHeaderReceiver receiver) {
		return receiver.owner;
	}
}
