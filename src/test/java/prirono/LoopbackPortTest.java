package prirono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import prirono.syncexec2.LifecycleComponent;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.OctoBuffer;

/**
 * A port the SDK binds on 127.0.0.1 (as the Dalvik client binds its XML port) takes a plain
 * java.net connection, and bytes pass both ways through the SDK's accepted connection.
 */
public class LoopbackPortTest {

	/** Binds the port like DalvikClient, accepts connections like ClientLauncher/SocketAcceptor. */
	static final class Server extends LifecycleComponent implements PacketHandler, Runnable {
		final BlockingQueue<Integer> port = new LinkedBlockingQueue<Integer>();
		final BlockingQueue<String> read = new LinkedBlockingQueue<String>();
		final CountDownLatch eof = new CountDownLatch(1);
		ProxyRequest bind;

		Server(SyncTSComponent component) {
			super(component);
		}

		protected void onStart() {
			bind = new ProxyRequest(component.getContext(), Address.LOOPBACK, ProxyRequest.createPolicy(7137, 300, 20), false, true);
			addChild(bind);
			bind.start();
			bind.addCompletionHandler(this);
		}

		/** The bind has ended. */
		public void run() {
			if (!bind.isSuccessful()) {
				port.add(-1);
				return;
			}
			SocketListener listener = bind.getSocketListener();
			listener.setHandler(this);
			attachChild(listener);
			port.add(listener.getSocket().getLocalAddress().getPort());
		}

		/** An accepted connection: greet it and read what it sends. */
		public void handle(OctoBuffer data, ConnectionContext2 socket) {
			attachChild(socket);
			socket.setReader(new Reader(this, socket));
			socket.write(new OctoBuffer("hello java".getBytes(StandardCharsets.US_ASCII)));
		}
	}

	static final class Reader implements Cancellable {
		final Server server;
		final ConnectionContext2 socket;
		final OctoBuffer buffer = new OctoBuffer();

		Reader(Server server, ConnectionContext2 socket) {
			this.server = server;
			this.socket = socket;
		}

		public void cancel() {
			int n = socket.readInto(buffer);
			if (n > 0)
				server.read.add(new String(buffer.drainAll(), StandardCharsets.US_ASCII));
			else if (n == -1)
				server.eof.countDown();
		}
	}

	static final class Stop implements Runnable {
		final Server server;

		Stop(Server server) {
			this.server = server;
		}

		public void run() {
			server.stop();
		}
	}

	@Test(timeout = 20000)
	public void loopbackPortPassesBytesBothWays() throws Exception {
		SyncTSComponent component = SyncTSComponent.create(ConfigFactory.getDefault(), "looptest", 128);
		Server server = new Server(component);
		component.startComponent(server);
		Integer port = server.port.poll(5, TimeUnit.SECONDS);
		assertTrue("bound: " + port, port != null && port > 0);

		Socket client = new Socket("127.0.0.1", port);
		client.setSoTimeout(5000);
		InputStream in = client.getInputStream();
		byte[] got = new byte[10];
		for (int n = 0; n < got.length;)
			n += in.read(got, n, got.length - n);
		assertEquals("hello java", new String(got, StandardCharsets.US_ASCII));

		OutputStream out = client.getOutputStream();
		out.write("hello sdk".getBytes(StandardCharsets.US_ASCII));
		out.flush();
		StringBuilder read = new StringBuilder();
		while (read.length() < 9) {
			String part = server.read.poll(5, TimeUnit.SECONDS);
			assertTrue("SDK read " + read, part != null);
			read.append(part);
		}
		assertEquals("hello sdk", read.toString());

		client.close();
		assertTrue("SDK sees the end of the stream", server.eof.await(5, TimeUnit.SECONDS));
		component.scheduleFromAnyThread(new Stop(server));
	}
}
