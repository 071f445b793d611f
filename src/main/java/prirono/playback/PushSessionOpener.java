/*
 * Opens a push session. onStart takes all of the session's xml and sends an open command with the
 * session's link, push url, ingest parameters, and the password and local put value when present.
 * The operation finishes when isopen arrives; status updates go to the session, and other commands
 * are logged.
 */
package prirono.playback;

import prirono.client.ProtocolConstants;
import prirono.Log;
import prirono.util.xml.XmlNode;

public final class PushSessionOpener extends prirono.syncexec2.CancellableOperation implements prirono.client.NodeSink, ProtocolConstants {
	/* parent session */
	private PushSession session;

	/* log */
	private final String logTag;

	public PushSessionOpener(PushSession parent) {
		super(parent.component);
		this.session = parent;
		logTag = this.session.logTag + "-opn";
	}

	@Override
	protected void onStart() {
		addRunnable(session.createReceiver(this, true));

		final XmlNode openCmd = new XmlNode("e");
		openCmd.setAttribute("cmd", "open");
		openCmd.setAttribute("type", "push");
		openCmd.setAttribute("unexpandedoctolink", session.octoLink);
		openCmd.setAttribute("url", session.pushUrl);

		final XmlNode ingest = new XmlNode("ingest");
		// The ingest child is always added, and it stays empty when there are no parameters.
		if (session.ingestParams != null && !session.ingestParams.isEmpty()) {
			ingest.putAllAttributes(session.ingestParams);
		}

		openCmd.addChild(ingest);
		// An empty password is treated like a missing one and is not sent.
		if (session.password != null && session.password.length() != 0) {
			openCmd.setAttribute("ppsw", session.password);
		}

		// The localPut value is sent under two attribute names.
		if (session.localPut != null) {
			openCmd.setAttribute("localput", session.localPut);
			openCmd.setAttribute("pm.embed", session.localPut);
		}

		session.sendWithOptions(openCmd);
	}

	public void accept(final XmlNode e) {
		// Xml arriving after finishing is ignored.
		if (isShutdown()) {
			return;
		}
		final String cmd = e.resolveEntityOrDefault("cmd", "");
		if (cmd.equals("isopen")) {
			Log.log("Push session is open.", 15, logTag);
			finish(prirono.syncexec2.Reasons.reasonFor(40001));
		} else if (session.handleStatusUpdate(e)) {
		} else {
			Log.log(session + "got cmd " + cmd + " while waiting for isopen", 15, logTag);
		}
	}
}
