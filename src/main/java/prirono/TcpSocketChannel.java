package prirono;

import java.io.IOException;

import prirono.syncexec2.Reasons;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

public final class TcpSocketChannel extends AbstractConnection  implements ConnectionContext2
{
    private final ConnectionRequest channel;
    private HostPort2 localAddress;
    private HostPort2 remoteAddress;
    final TcpSelector owner;

    TcpSocketChannel(TcpSelector p_owner, ConnectionRequest p_channel, boolean connected)
	throws IOException
    {
        super(p_owner, p_channel);
        owner= p_owner;
        channel= p_channel;
	resolveAddresses(connected);
    }

    /**
     * Returns false and leaves the addresses unset when not yet connected, so it can be called
     * again once the connect completes.
     */
    private boolean resolveAddresses(boolean connected) throws IOException
    {
	if (!connected) return false;
        localAddress= channel.getLocalAddress();
	remoteAddress= channel.getRemoteAddress();
	// Fall back to fixed placeholder addresses when the channel cannot report them
	if (localAddress==null) {
	    Log.log(""+"Could"+" not get local address for wrapping OctoSocketChannel - remote is "+remoteAddress, 138, "TcpSel");
	    // Placeholder addresses keep getRoot and getParentContext from wrapping a null.
	    localAddress= new HostPort2(2131560521, 0);
        }
	if (remoteAddress==null) {
	    Log.log(""+"Could"+" not get remote addresses for wrapping OctoSocketChannel - local is "+localAddress, 138, "TcpSel");
	    remoteAddress= new HostPort2(-1442906114, 65534);
	}
	return true;
    }

    public boolean connectTo(HostPort2 target) throws IOException
    {
	return resolveAddresses(channel.connect(target));
    }

    private void shutdownOnError(IOException e)
    {
        Log.log(e, "Shutting down "+this+" due"+" to exception", 15, "socksys");
	complete(Reasons.reasonWithText(40102, e.getMessage()));
    }

    /**
     * Despite the name, this writes buf out to the channel; once the connection has an outcome the
     * output side is detached.
     */
    public int readBuffer(DataReader buf)
    {
	int rc= writeBufferInternal(buf);
	if (outcome!=null) attachOutput(null);
	return rc;
    }

    /**
     * Registers write interest only when there is data. On an I/O error the connection is
     * completed with a failure and the bytes written before it are returned.
     */
    private int writeBufferInternal(DataReader buf)
    {
	int orig= buf.remaining();
	if (orig>0) addInterest(WRITE);
	try {
	    return channel.write(buf);
	} catch (IOException e) {
	    shutdownOnError(e);
	    return orig-buf.remaining();
	}
    }

    /**
     * When more than limit bytes remain, the write runs on a limited view, so the original reader
     * is advanced by the count written.
     */
    public int readBufferLimited(DataReader buf, int limit)
    {
	if (buf.remaining()<=limit) return readBuffer(buf);
	int rc= readBuffer(buf.limit(limit));
	buf.skip((long) rc);
	return rc;
    }
    public int readBytes(byte[] buf, int ofs, int len)
    {
	return readBuffer(new OctoBuffer(buf, ofs, len));
    }
    public void closeOutput()
    {
	if (isOutputOpen()) {
	    try {
		channel.shutdownOutput2();
	    } catch (IOException e) {
		shutdownOnError(e);
	    }
	    attachOutput(null);
	}
    }
    public int available()
    {
	return 536;
    }
    public int readInto(OctoBuffer slice)
    {
	return readBufferLimited(slice, 100000);
    }
    /**
     * Reads from the channel into slice; once closed, input is detached and -1 is returned.
     */
    public int readBufferLimited(OctoBuffer slice, int limit)
    {
	int rc= writeSliceInternal(slice, limit);
	if (outcome!=null) attachInput(null); // no more input
	return rc;
    }

    private int writeSliceInternal(OctoBuffer slice, int limit)
    {
	if (outcome!=null) return -1;
	if (limit>0) addInterest(READ);
	int orig= slice.length();
	try {
	    return channel.read(slice, limit);
	} catch (IOException e) {
	    shutdownOnError(e);
	    // Returns the growth of slice made before the failure.
	    return slice.length()-orig;
	}
    }

    public boolean flushChannel() throws IOException
    {
	// Addresses become known only when finishConnect reports true; connect interest is kept only
	// while the connect is pending, as a connected channel never reports it ready again.
	if (resolveAddresses(channel.finishConnect())) return true;
	addInterest(CONNECT);
	return false;
    }

    public Object control(int command, Object param)
    {
	return channel.setOption(command, param);
    }

    public ComponentMapper getParentContext()
    {
	return new TcpAddress2(remoteAddress);
    }

    public ComponentMapper getRoot()
    {
	return new TcpAddress2(localAddress);
    }

    /**
     * Must run on the owner's thread. Delivery is direct when the destination is the current
     * component; otherwise the socket leaves this selector before being posted, and it is closed
     * if the destination refuses the task.
     */
    public boolean moveTo(SyncTSComponent destination, OctoBuffer toMove, PacketHandler callable)
    {
	owner.component.checkThread();
    	checkCaller("moveComponent");
	if (outcome!=null) return false; // Closed!
	if (destination==owner.component) {
	    callable.handle(toMove, this);
	    return true;
	}
	synchronized(owner.selectThread) {
            if (task!=null) task.cancel();
	    owner.selectionKeys.remove(this);
	}
	super.detach();

	if (!destination.scheduleFromAnyThread(
		 new MoveSocketTask(this, destination, callable, toMove)))
	{
	    Log.log(""+"Cannot"+" move "+this+" to shut-down "+destination, 15, "TcpSel");
	    channel.close();
	    return false;
	}
	return true;
    }

    public boolean isConnectionOriented()
    {
	return true;
    }

    @Override
    public String toString()
    {
        if (channel==null) return super.toString()+" (channel==null)";
        return "TCP socket "+channel.getLocalAddress()+" --> "
	    +channel.getRemoteAddress();
    }

    // ---- the rest of ConnectionContext2, in terms of the above

    public SyncTSComponent getExecutor()
    {
	return owner.component;
    }

    /**
     * The remote address, which the connection is known by.
     */
    public Object getKey()
    {
	return remoteAddress;
    }

    public int write(DataReader data)
    {
	return readBuffer(data);
    }

    public int writeInto(OctoBuffer buffer, int maxBytes)
    {
	return readBufferLimited(buffer, maxBytes);
    }

    public int read(OctoBuffer buffer, int maxBytes)
    {
	return readBufferLimited(buffer, maxBytes);
    }

    public int maxWriteSize()
    {
	return available();
    }

    /**
     * Sets the reader and asks the selector to tell when there is data.
     */
    public void setReadHandler(Cancellable handler)
    {
	attachInput(handler);
	if (handler!=null) addInterest(READ);
    }

    public void setReader(Cancellable handler)
    {
	setReadHandler(handler);
    }

    public void addListener(Cancellable handler)
    {
	setReadHandler(handler);
    }

    public void addReadListener(Cancellable handler)
    {
	setReadHandler(handler);
    }

    public void addReadListener(ReadListener handler)
    {
	setReadHandler(handler);
    }

    public void resumeReading(Cancellable handler)
    {
	setReadHandler(handler);
    }

    public void unsetReadHandler(Cancellable handler)
    {
	detachInput(handler);
    }

    public void removeListener(Cancellable handler)
    {
	detachInput(handler);
    }

    public void removeReadListener(Cancellable handler)
    {
	detachInput(handler);
    }

    public void removeReadListener(ReadListener handler)
    {
	detachInput(handler);
    }

    public void pauseReading(Cancellable handler)
    {
	detachInput(handler);
    }

    public void unsetReadable(Cancellable handler)
    {
	detachInput(handler);
    }

    public boolean hasReadHandler()
    {
	return isReadInterested();
    }

    /**
     * Sets the writer and asks the selector to tell when the socket takes data.
     */
    public void addListener(StreamLink handler)
    {
	attachOutput(handler);
	if (handler!=null) addInterest(WRITE);
    }

    public void resumeWriting(StreamLink handler)
    {
	addListener(handler);
    }

    public void addWriteListener(WriteListener handler)
    {
	addListener(new AdaptedWriteListener(handler));
    }

    public void removeListener(StreamLink handler)
    {
	detachOutput(handler);
    }

    public void pauseWriting(StreamLink handler)
    {
	detachOutput(handler);
    }

    /**
     * The writer set through addWriteListener wraps the listener, so any writer is taken off.
     */
    public void removeWriteListener(WriteListener handler)
    {
	detachOutput(null);
    }

    public boolean isOpen()
    {
	return outcome==null;
    }

    public boolean isConnected()
    {
	return outcome==null && remoteAddress!=null;
    }

    public boolean isClosed()
    {
	return outcome!=null;
    }

    public boolean isFailed()
    {
	return outcome!=null && outcome.getStatusCode()!=40001;
    }

    public boolean hasFailed()
    {
	return isFailed();
    }

    public void addCompletionHandler(Runnable task)
    {
	addListener(task);
    }

    public void addFinalizer(Runnable task)
    {
	addListener(task);
    }

    /**
     * The connection is closed when the component it is attached to shuts down.
     */
    public void attach(SyncTSComponent component)
    {
	component.addShutdownHook(prirono.util.RunnableFactory.closeTask(this));
    }

    public boolean canMove()
    {
	return outcome==null;
    }

    public Object setOption(int option, Object value)
    {
	return control(option, value);
    }

    public void setAttribute(int option, Object value)
    {
	control(option, value);
    }

    public Object invoke(int command, Object argument)
    {
	return control(command, argument);
    }

    /**
     * The output is shut down first, so the peer gets a FIN before the socket closes.
     */
    public void close()
    {
	closeOutput();
	complete(Reasons.reasonFor(40001));
    }

    public void closeWith(prirono.syncexec2.CompletionResult result)
    {
	complete(result);
    }

    public void abort(prirono.syncexec2.CompletionResult reason)
    {
	complete(reason);
    }

    /**
     * Writes go straight to the socket, so nothing is buffered here: a writer that still holds
     * data is asked to write again as soon as the socket takes it.
     */
    public void flush()
    {
	if (isOutputOpen() && isWriteInterested()) addInterest(WRITE);
    }

    /**
     * Runs the task once the connect that connectTo left pending has finished, or once the
     * connection has ended before that.
     */
    public void onConnect(Runnable task)
    {
	ConnectWaiter waiter= new ConnectWaiter(this, task);
	addListener((Runnable) waiter);
	attachOutput(waiter);
	addInterest(CONNECT);
    }

    /**
     * Finishes a pending connect when the selector says it can, then runs the task once.
     */
    static final class ConnectWaiter implements StreamLink, Runnable
    {
	private final TcpSocketChannel socket;
	private final Runnable task;
	private boolean fired= false;

	ConnectWaiter(TcpSocketChannel socket, Runnable task)
	{
	    this.socket= socket;
	    this.task= task;
	}

	public void release()
	{
	    boolean done;
	    try {
		done= socket.flushChannel();
	    } catch (IOException e) {
		socket.shutdownOnError(e);
		done= true;
	    }
	    if (done) run();
	}

	public void run()
	{
	    if (fired) return;
	    fired= true;
	    socket.detachOutput(this);
	    task.run();
	}
    }

    static ConnectionRequest getChannel(TcpSocketChannel socket)
    {
	return socket.channel;
    }

    static TcpSelector getOwner(TcpSocketChannel socket)
    {
	return socket.owner;
    }
}
