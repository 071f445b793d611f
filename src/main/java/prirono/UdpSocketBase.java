/*
 * A UDP endpoint bound at a fixed address that addresses its peers by UdpEndpoint rather than by a
 * length prefix. The encode, decode and match hooks build, hash and compare peer endpoints from
 * the hint. Sends copy the readable bytes into an AddressedBuffer and write them through a
 * DatagramConnection that initialize opens. lastActivity, updated by sends and receives, drives
 * getDelay, which keeps the socket for five minutes after the last activity, or for a day on a
 * configured local service port.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;
import prirono.util.OctoBuffer;

public abstract class UdpSocketBase extends SocksChannelBase implements DatagramEndpoint, AddressedHandler
{
    private int lastActivity;
    protected final UdpEndpoint address;
    private final CloseCallbacks closeCallbacks = new CloseCallbacks();
    private DatagramConnection connection;

    protected UdpSocketBase(SyncTSComponent p_base, UdpEndpoint p_address)
    {
	super(p_base, p_address);
	address= p_address;
	lastActivity= (int) p_base.now();
    }
    @Override
    protected final AbstractMessage encodeBody(OctoBuffer q, int len, Object hint)
    {
	// Peers are told apart by address alone, so no body bytes are expected and a non-zero length
	// only triggers a non-fatal check.
	if (len!=0) {
	    Assert.checkNonFatal(false, "prirono.socket3.datagram.udp.UdpSocketBase.java(UdpSocketBase.java:52)");
	}
	return new UdpEndpoint((HostPort2) hint);
    }
    public final UdpEndpoint getAddress()
    {
	return address;
    }
    @Override
    protected final int decodeLength(OctoBuffer q, int len, Object hint)
    {
	// The hash of the peer address, salted, stands in for a length.
	return UdpEndpoint.salt(hint.hashCode());
    }
    @Override
    protected final boolean matches(AbstractMessage addr,
                            OctoBuffer q, int len, Object hint)
    {
	// A match needs zero length and an endpoint whose address equals the hint.
	if (len!=0 || !(addr instanceof UdpEndpoint)
	    || !hint.equals(((UdpEndpoint) addr).address)) return false;
	return true;
    }

    public final boolean sendTo(AddressedBuffer exec, OctoBuffer data, int len, Object peer)
    {
	updateActivity();
	return sendDatagram(exec, data, len, (HostPort2) peer);
    }
    @Override
    public final boolean sendTo(AddressedBuffer exec, OctoBuffer data, int len, AbstractMessage address)
    {
	updateActivity();
	// Only UdpEndpoint peers can be sent to; any other address is logged and the send reports
	// false.
	if (address instanceof UdpEndpoint) {
	    return sendDatagram(exec, data, len,
			  ((UdpEndpoint) address).address);
	}
	Log.log("Cannot"+" send from "+this+" to "+address, 5, "socksys");
	return false;
    }

    /**
     * Sends the readable bytes of q to the peer through the datagram socket, waiting at most
     * timeout ms.
     */
    protected boolean sendDatagram
	(AddressedBuffer exec, OctoBuffer q, int timeout, HostPort2 peer)
    {
	// connection stays null until initialize succeeds, so any send before that, or after a failed
	// open, returns false.
	if (connection == null) return false;
	// The readable bytes go into a new array of exactly remaining() bytes, which becomes the
	// datagram data and its length.
	final byte[] data = new byte[q.remaining()];
	q.copyTo(0, data, 0, data.length);
	exec.setData(data);
	exec.setLength(data.length);
	exec.setAddress(peer);
	try {
	    connection.writeData(exec, timeout);
	    return true;
	} catch (java.io.IOException e) {
	    Log.log(e, "Cannot send from "+this+" to "+peer, 12, "socksys");
	    return false;
	}
    }

    /**
     * Opens the datagram socket, bound at the address of this socket.
     */
    protected final void initialize()
    {
	try {
	    connection= new DatagramConnection(closeCallbacks, address.address, false);
	} catch (java.net.SocketException e) {
	    Log.log(e, "Cannot open "+this, 12, "socksys");
	    // A bind failure ends the socket with 40106, and any other socket error with 40102;
	    // onListening is then skipped.
	    terminate(e instanceof java.net.BindException ? 40106 : 40102);
	    return;
	}
	onListening();
    }

    /**
     * Whether the socket may move to reach the peer; a socket of its own may.
     */
    protected boolean canMove(AddressedBuffer buffer, OctoBuffer temp_buffer, int state, HostPort2 toReachMe)
    {
	return true;
    }

    @Override
    protected void onClose()
    {
	closeCallbacks.close();
    }

    private void updateActivity()
    {
	int nowClose= (int) component.nowMillis();
	// The subtraction is compared with zero so that the check still holds when the int millisecond
	// clock wraps; the time only moves forward here.
	if (nowClose-lastActivity>=0) {
	    lastActivity= nowClose;
	}
    }
    protected final void receive(ReceivedDatagram dummy, long late, byte[] q, int offset, HostPort2 peer)
    {
	// A receive sets the time outright, without the forward-only check that sends use.
	lastActivity= (int) late;
	dummy.reset(late, q, offset, peer, this);
    }

    @Override
    public final int getDelay(long largeStore)
    {
	Context ctx= component.getSocketSystem().system;

	HostPort2 foria= address.address;
	// Sockets on the local service ports are kept for a day
	if (foria.getAddress().sameAddress(ctx.getBestIp())) {
	    int[] ints= ctx.config.udpPorts;
	    for(int i= 0; i<ints.length; i++) {
		if (ints[i]==foria.getPort()) return 86400000;
	    }
	}

	int senseActivity= (int) largeStore-lastActivity;
	// With lastActivity at 1,000 and largeStore at 61,000, 60,000 ms have passed and 240,000 ms
	// remain. Idle times past 300,000, or a clock more than 2,000 ms behind lastActivity, give 0.
	if (senseActivity>=-2000 && senseActivity<300000) return 300000 - senseActivity;
	return 0;
     }

    @Override
    public final SocksChannelBase moveTo(SyncTSComponent p_base, Binder p_path)
    {
	// Moving is refused: null is returned and the socket stays where it is.
	Log.log("Raw UDP sockets cannot be moved", 5, "socksys");
	return null;
    }


    public static UdpSocketBase create(SocketSystem p_node,
				       UdpEndpoint p_address, int p_mode, String p_partner)
    {
	UdpSocketImpl socket= new UdpSocketImpl(p_node.component, p_address);
	// The socket is opened with the mode and partner before it is handed back.
	socket.open(p_mode, p_partner);
	return socket;
    }
    @Override
    public ConfigNode getConfigNode()
    {
	return getAddress();
    }

    @Override
    public AbstractMessage getEndpoint()
    {
	return getAddress();
    }
}
