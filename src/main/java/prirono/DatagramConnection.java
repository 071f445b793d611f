/*
 * Owns a DatagramChannel and its socket, bound to a given local address and port, and registers
 * itself with the owner from the constructor until performShutdown unregisters it. writeData sends
 * through the channel, while receive reads through the socket with a per-call timeout. A send
 * error is swallowed while errorLimiter is not ready, and a receive error always calls run, which
 * completes the component with CLOSE before rethrowing. statusLock is held for the closed check in
 * receive and for the state change in performShutdown.
 */
package prirono;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

import prirono.syncexec2.BaseComponent;
import prirono.syncexec2.Signal;
import prirono.util.Throttle;

public final class DatagramConnection extends BaseComponent implements Channel3 {
	
	private DatagramChannel channel;
	private DatagramSocket socket;
	private HostPort2 localAddress;
	private final Waitable statusLock = Waitable.create(this, "status");
	/**
	 * The timeout last applied to the socket, so setSoTimeout runs only when a caller asks for a
	 * different one.
	 */
	private int soTimeout = 0;
	private CloseCallbacks owner;
	/**
	 * Reset after each successful send and consulted only when a send fails.
	 */
	private final Throttle errorLimiter = new Throttle(10000, 20);
	
	public DatagramConnection(CloseCallbacks owner, HostPort2 ipp, boolean shared) throws SocketException {
		
		this.owner = owner;
		// Registration happens before the channel is opened. It is undone in the catch below if
		// opening or binding fails, otherwise by performShutdown.
		owner.register(this);
		
		try {
			channel = DatagramChannel.open();
			socket = channel.socket();
			if(shared) socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(ipp.getInetAddress(), ipp.getPort()));
			localAddress = new HostPort2(new Address(socket.getLocalAddress()), socket.getLocalPort());
			
		} catch(IOException e) {
			// On a failed open or bind, the channel is closed and the registration undone. A
			// non-SocketException is rewrapped because the constructor declares only
			// SocketException.
			if(channel != null) try { channel.close(); } catch(IOException ignored) {}
			owner.unregister(this);
			if(e instanceof SocketException) throw (SocketException) e;
			throw new SocketException(e.getMessage());
		}
	}
	
	public final void writeData(AddressedBuffer x, int timeout) throws IOException {
		
		try {
			
			channel.send(
				ByteBuffer.wrap(x.getData(), 0, x.getLength()),
				new InetSocketAddress(x.getAddress().getInetAddress(), x.getAddress().getPort())
			);
			
			errorLimiter.reset();
			
		} catch(IOException e) {
			
			// While the limiter is not ready, the failed datagram is dropped, and the caller sees
			// no exception and the connection stays open.
			if(!errorLimiter.isReady()) {
				
				// this error is not yet fatal...
				Log.log("Ignores "+e+" when sending datagram with size "+x.getLength()+" to "+x.getAddress()+" from "+socket.getInetAddress()+" because error is not yet fatal.", 12, "OctoNIODgrSck");
				
			} else {
				
				this.run();
				throw(e);
			}
		}
	}
	
	public final boolean receive(AddressedBuffer packet, int timeout) throws IOException {
		
		synchronized(statusLock) {
			if(isClosed()) throw new IOException("shutdown");
		}
		
		try {
			final DatagramPacket data = new DatagramPacket(packet.getData(), packet.getData().length);
			// In java.net, a timeout of 0 means receive blocks with no limit. Caching avoids a
			// socket call when the same timeout is passed repeatedly.
			if(soTimeout != timeout) {
				socket.setSoTimeout(timeout);
				soTimeout = timeout;
			}
			socket.receive(data);
			packet.setAddress(new HostPort2(new Address(data.getAddress()), data.getPort()));
			packet.setLength(data.getLength());
			return true;
		} catch(SocketTimeoutException e) {
			return false;
		} catch(IOException e) {
			this.run();
			throw(e);
		}
		
	}
	
	public final void write(AddressedBuffer b) throws IOException {
		receive(b, 0);
	}
	
	public final HostPort2 getSession() {
		return localAddress;
	}
	
	public final void process() {
		throw new UnsupportedCaseException();
	}
	
	public final void run() {
		complete(Signal.CLOSE);
	}
	
	@Override
	protected boolean performShutdown(int errorCode, Object result) {
		// A second shutdown returns false at this point, so the socket is closed and the owner
		// unregistered only once.
		synchronized(statusLock) {
			if(isClosed()) return false;
			completeWith(errorCode, result);
		}
		socket.close();
		owner.unregister(this);
		return true;
	}
	
	/**
	 * isSend picks the send or receive buffer. A failure to resize is only logged.
	 */
	public void setFlag(boolean isSend, int value) {
		try {
			if(isSend) socket.setSendBufferSize(value);
			else socket.setReceiveBufferSize(value);
		} catch(IOException e) {
			Log.log("When setting buffer size to "+value+": "+e, 138, "OctoNIODgrSck");
		}
	}
	
}
