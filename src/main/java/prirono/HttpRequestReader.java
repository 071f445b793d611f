/*
 * Reads HTTP requests from a persistent channel and hands each parsed request to a DispatchedHttp.
 * await arms the parser timeout and registers this reader as both the channel's close callback and
 * its read listener. cancel acts on the channel state: it dispatches a parsed request, drains and
 * discards bytes, or closes the channel. run is the close path and only logs why the connection
 * ended. Once a request is handed off, the reader detaches itself, so it sees no later traffic on
 * that channel.
 */
package prirono;

import prirono.syncexec2.HttpChannel;
import prirono.syncexec2.HttpParser;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.OctoBuffer;

public final class HttpRequestReader implements Runnable, Cancellable {
	final HttpChannel channel;

	final ConfigNode peerName;

	final HttpParser parser;

	final HttpDispatcher owner;

	HttpRequestReader(HttpDispatcher o, HttpChannel channel) {
		owner = o;
		this.channel = channel;
		peerName = channel.getRemote();
		parser = new HttpParser(channel);
	}

	/**
	 * The timeout is applied only to a channel that is still open, but both registrations happen
	 * in every case.
	 */
	void await(int timeout) {
		if (!channel.closed) {
			parser.setTimeout(timeout);
		}
		channel.setOnClose((Runnable) this);
		channel.addReadListener(this);
	}

	/**
	 * Runs as the channel's close callback. wasClosedLocally picks the message: a local close is
	 * logged under logEnabled, and any other close is logged under logBadClients together with the
	 * channel error.
	 */
	public void run() {
		if (parser.wasClosedLocally()) {
			if (HttpDispatcher.getServer(owner).config.logEnabled) {
				Log.log(peerName + " --> " + HttpDispatcher.getBindingOf(owner)
						+ ": We closed persisting HTTP connection", 15, "socksys");
			}
		} else if (HttpDispatcher.getServer(owner).config.logBadClients) {
			Log.log(peerName + " --> " + HttpDispatcher.getBindingOf(owner)
					+ ": Could not read HTTP request: " + channel.getError(),
					15, "socksys");
		}
	}

	/**
	 * Case 0 with no request yet re-registers for more input. Case 1 reads into a scratch buffer
	 * until a read returns 0, which waits for more input, or a negative value, which re-enters
	 * cancel so the channel's new state decides the next step. Every positive read is discarded.
	 */
	public void cancel() {
		switch (channel.getState()) {
			case 0: {
				final HttpRequestHeader httpReqHead = (HttpRequestHeader) channel.getRequest();
				if (httpReqHead != null) {
					handleRequest(httpReqHead);
				} else {
					channel.addReadListener(this);
				}
			}
				break;
			case 1: {
				final OctoBuffer b = new OctoBuffer();
				for (;;) {
					final int r = channel.read(b);
					if (r <= 0) {
						if (r == 0) {
							channel.addReadListener(this);
						} else {
							cancel();
						}
						break;
					}
					b.clear();
				}
			}

				break;
			case 2: {
				if (HttpDispatcher.getServer(owner).config.logEnabled) {
					Log.log(peerName + " --> " + HttpDispatcher.getBindingOf(owner)
							+ ": Client closed persisting HTTP connection", 15, "socksys");
				}
				channel.removeReadListener(this);
				channel.close();
			}
				break;
			default:
				Log.log("Strange state for httpReader: " + channel.getState(),
						5, "socksys");
				channel.close();
				break;
		}
	}

	/**
	 * The parser is reset and this reader is removed and detached before dispatch, so the channel
	 * no longer drives it once the request has been handed off.
	 */
	private void handleRequest(HttpRequestHeader httpReqHead) {
		parser.reset();

		channel.removeReadListener(this);
		channel.detach((Cancellable) this);

		HttpDispatcher d = owner;

		// When channel option 13 is Boolean.TRUE, the DispatchedHttp is built with a null
		// dispatcher instead of the owner.
		if (channel.getOption(13, null) == Boolean.TRUE) {
			d = null;
		}

		final String[] identifier = new String[2];

		String url;

		ResultCallback decider;

		SyncTSComponent env;

		// resolveOf fills identifier as an out-parameter. With no listener, the entries stay as
		// resolveOf left them, which is null if it wrote nothing.
		final ServiceListener serviceListener = HttpDispatcher.resolveOf(owner, httpReqHead, identifier);
		if (serviceListener != null) {
			decider = serviceListener;
			env = serviceListener.component;
			url = identifier[0] + ", " + identifier[1] + ')';
			Log.log(peerName + " --> " + HttpDispatcher.getBindingOf(owner) + ": HTTP request (" + url, 15,
					"socksys");
		} else {
			url = httpReqHead.getFile();
			// Only the first 40 characters of the file part are kept for the log line.
			if (url.length() > 40) {
				url = url.substring(0, 40);
			}
			if (HttpDispatcher.getServer(owner).config.logBadClients) {
				Log.log(peerName + " --> " + HttpDispatcher.getBindingOf(owner) + ":" + url
						+ ": No listener for this URL", 15, "socksys");
			}
			decider = HttpDispatcher.defaultHandler();
			env = channel.component;
		}
		final DispatchedHttp dispatchedHttp = new DispatchedHttp(d, httpReqHead, identifier[0], identifier[1], env,
				decider);
		// The request context comes from the channel's component even when env is the listener's
		// component.
		dispatchedHttp.requestContext = channel.component.getRequestContext();
		dispatchedHttp.start(channel);
	}
}
