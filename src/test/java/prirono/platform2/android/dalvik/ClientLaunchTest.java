package prirono.platform2.android.dalvik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import prirono.client.Problem;
import prirono.platform2.android.OctoLogMessageReceiver;
import prirono.syncexec2.ShutdownCore;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlParser;

/**
 * Launching the native client (the stand-in, or a fake one the test writes), learning its OSA
 * port, pushing the network status to it and stopping it; and the ways a launch or the client's
 * connection goes wrong.
 */
public class ClientLaunchTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The app's side: records what the SDK asks of the network status service and logs. */
	static final class App implements NetworkStatusService, OctoLogMessageReceiver {
		final List<String> logs = new ArrayList<String>();
		final CountDownLatch added = new CountDownLatch(1);
		final CountDownLatch statusAsked = new CountDownLatch(1);
		final CountDownLatch removed = new CountDownLatch(1);
		volatile NetworkEventListener listener;

		public NetworkStatus getNetworkStatus() {
			statusAsked.countDown();
			return new NetworkStatus("CONNECTED", "OBTAINING_IPADDR", "WIFI", "none");
		}

		public void addListener(NetworkEventListener l) {
			listener = l;
			added.countDown();
		}

		public void removeListener(NetworkEventListener l) {
			if (l == listener)
				removed.countDown();
		}

		public synchronized void log(String tag, String message) {
			logs.add(tag + ": " + message);
		}

		/** Whether a message starting with text is logged within 5 s. */
		boolean logged(String text) throws InterruptedException {
			for (int i = 0; i < 50; i++) {
				synchronized (this) {
					for (String s : logs)
						if (s.startsWith(text))
							return true;
				}
				Thread.sleep(100);
			}
			return false;
		}
	}

	static final class Done implements Runnable {
		final CountDownLatch latch = new CountDownLatch(1);

		public void run() {
			latch.countDown();
		}

		boolean await(long seconds) throws InterruptedException {
			return latch.await(seconds, TimeUnit.SECONDS);
		}
	}

	@Test(timeout = 40000)
	public void launchesClientLearnsOsaPortPushesStatusAndStops() throws Exception {
		App app = new App();
		Done portKnown = new Done();
		PrironoClientIntf client = PrironoClientCreator.get("stubs/prironoclient", portKnown, app, app);
		assertTrue("OSA port reported", portKnown.await(20));
		assertTrue(client.getOsaPort() > 0);
		new Socket("127.0.0.1", client.getOsaPort()).close();
		assertTrue("network listener added", app.added.await(5, TimeUnit.SECONDS));
		assertTrue("network status read", app.statusAsked.await(5, TimeUnit.SECONDS));
		assertEquals(0, client.status());

		client.signalAndStopMT("test over");
		assertTrue("network listener removed", app.removed.await(5, TimeUnit.SECONDS));
		Done ended = new Done();
		client.registerCompletionHandler(ended);
		assertTrue("client ended", ended.await(15));
		assertTrue(client.status() != 0);
	}

	@Test(timeout = 20000)
	public void launchFailsWithoutMarkerOrProgram() throws Exception {
		App app = new App();
		PrironoClientIntf client = PrironoClientCreator.get(tmp.newFolder().getPath(), new Done(), app, app);
		assertEquals(40039, endCode(client));

		File dir = tmp.newFolder();
		new File(dir, "AllFilesCopied").createNewFile();
		client = PrironoClientCreator.get(dir.getPath(), new Done(), app, app);
		assertEquals(40029, endCode(client));
		assertTrue(app.logged("OctoClient: Error starting prirono client"));
	}

	/** Waits for the client to end, checks it failed and gives its status code. */
	static int endCode(PrironoClientIntf client) throws InterruptedException {
		Done ended = new Done();
		client.registerCompletionHandler(ended);
		assertTrue("client ended", ended.await(5));
		assertEquals(2, client.status());
		return ((ShutdownCore) (Object) client).getStatusCode();
	}

	/**
	 * A fake native client: connects to the Dalvik port, opens a session of the type it is given
	 * (a "dalvik" one with an OSA port and network events), saves the nodes it gets (two for
	 * "dalvik", else one) in "received", one a line, and closes the connection.
	 */
	static final String FAKE_CLIENT = "import java.io.*; import java.net.*; import java.nio.file.*;\n"
			+ "public class FakeClient { public static void main(String[] a) throws Exception {\n"
			+ "  ServerSocket osa = new ServerSocket(0);\n"
			+ "  boolean dalvik = a[0].equals(\"dalvik\");\n"
			+ "  String open = dalvik ? \"<e cmd='open' id='m1' type='dalvik' osaport='\" + osa.getLocalPort()\n"
			+ "      + \"' sendnwevents='true'/>\" : \"<e cmd='open' id='x1' type='\" + a[0] + \"'/>\";\n"
			+ "  Socket s = new Socket(\"127.0.0.1\", Integer.parseInt(a[1].substring(\"-dalvikport:\".length())));\n"
			+ "  s.getOutputStream().write((open + '\\0').getBytes(\"UTF-8\"));\n"
			+ "  InputStream in = s.getInputStream();\n"
			+ "  ByteArrayOutputStream got = new ByteArrayOutputStream();\n"
			+ "  for (int nodes = dalvik ? 2 : 1, b; nodes > 0 && (b = in.read()) >= 0;)\n"
			+ "    if (b == 0) { nodes--; got.write('\\n'); } else got.write(b);\n"
			+ "  Files.write(Paths.get(\"received.tmp\"), got.toByteArray());\n"
			+ "  Files.move(Paths.get(\"received.tmp\"), Paths.get(\"received\"));\n"
			+ "  s.close();\n"
			+ "} }\n";

	/** A client folder with the marker and a PrironoClient script running FakeClient for type. */
	File fakeClientFolder(String type) throws Exception {
		File dir = tmp.newFolder();
		new File(dir, "AllFilesCopied").createNewFile();
		Files.write(new File(dir, "FakeClient.java").toPath(), FAKE_CLIENT.getBytes(StandardCharsets.UTF_8));
		File script = new File(dir, "PrironoClient");
		String java = System.getProperty("java.home") + "/bin/java";
		Files.write(script.toPath(), ("#!/bin/sh\nexec '" + java + "' FakeClient.java " + type + " \"$@\"\n")
				.getBytes(StandardCharsets.UTF_8));
		assertTrue(script.setExecutable(true));
		return dir;
	}

	/** The nodes the fake client received, waiting up to 20 s for them. */
	static XmlNode[] received(File dir) throws Exception {
		File f = new File(dir, "received");
		for (int i = 0; i < 200 && !f.exists(); i++)
			Thread.sleep(100);
		assertTrue("fake client got its nodes", f.exists());
		String[] lines = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\n");
		XmlNode[] nodes = new XmlNode[lines.length];
		for (int i = 0; i < lines.length; i++)
			nodes[i] = XmlParser.parseString(lines[i]);
		return nodes;
	}

	static void assertNode(XmlNode node, String id, String cmd) {
		assertEquals(id, node.resolveEntityOrDefault("id", (String) null));
		assertEquals(cmd, node.resolveEntityOrDefault("cmd", (String) null));
	}

	static void assertStatus(XmlNode node, String state, String detailedstate, String type, String subtype) {
		assertNode(node, "m1", "nwstatus");
		assertEquals(state, node.resolveEntityOrDefault("state", (String) null));
		assertEquals(detailedstate, node.resolveEntityOrDefault("detailedstate", (String) null));
		assertEquals(type, node.resolveEntityOrDefault("type", (String) null));
		assertEquals(subtype, node.resolveEntityOrDefault("subtype", (String) null));
	}

	@Test(timeout = 45000)
	public void clientSessionsOnTheDalvikPort() throws Exception {
		// An open of an unknown type is logged and answered with a close carrying the failure of
		// the UnknownSession (a task failure, 306).
		App app = new App();
		File dir = fakeClientFolder("bogus");
		PrironoClientIntf client = PrironoClientCreator.get(dir.getPath(), new Done(), app, app);
		XmlNode[] nodes = received(dir);
		assertEquals(1, nodes.length);
		assertNode(nodes[0], "x1", "close");
		assertEquals(306, Problem.fromXml(nodes[0], true).errno);
		assertTrue(app.logged("dalviksc: Client is trying to open unknown session type: bogus"));
		client.signalAndStopMT("done");

		// A client made without a log receiver answers it the same way.
		dir = fakeClientFolder("bogus");
		client = PrironoClientCreator.get(dir.getPath(), new Done(), app);
		assertNode(received(dir)[0], "x1", "close");
		client.signalAndStopMT("done");

		// A dalvik session gets the current network status and each new one; when the client
		// closes its connection the session ends.
		app = new App();
		Done portKnown = new Done();
		dir = fakeClientFolder("dalvik");
		client = PrironoClientCreator.get(dir.getPath(), portKnown, app, app);
		assertTrue("network listener added", app.added.await(20, TimeUnit.SECONDS));
		app.listener.newStatus(new NetworkStatus("DISCONNECTED", "DISCONNECTED", "MOBILE", "LTE"));
		nodes = received(dir);
		assertEquals(2, nodes.length);
		assertStatus(nodes[0], "CONNECTED", "OBTAINING_IPADDR", "WIFI", "none");
		assertStatus(nodes[1], "DISCONNECTED", "DISCONNECTED", "MOBILE", "LTE");
		assertTrue(portKnown.await(1));
		DalvikSession session = (DalvikSession) app.listener;
		for (int i = 0; i < 50 && !session.isShutdown(); i++)
			Thread.sleep(100);
		assertTrue("session ended with the connection", session.isShutdown());
		client.signalAndStopMT("done");
	}
}
