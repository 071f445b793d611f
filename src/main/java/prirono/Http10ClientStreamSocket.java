/*
 * Presents an HTTP/1.0 client connection as a stream socket: incoming data arrives through a
 * StreamReader over the transport, and outgoing data is handed to Tasks that POST it.
 * readBufferLimited starts one Task per chunk and clears connected; onConnectFinished sets it
 * again before the next chunk is accepted. closeOutput starts a Task with no data and its closing
 * flag set. writeInto and read handlers reach the transport only after setActive marks the socket
 * active. The static helpers give the socket's tasks its private state and its two request
 * builders.
 */
package prirono;

import prirono.util.DataReader;
import prirono.util.EndOfBufferException;

public final class Http10ClientStreamSocket
    extends StreamSocketBase {

    private HttpAddress remoteUrl;

    private String path;

    public ConnectOptions connector;

    ConnectionContext2 transport;

    /**
     * One header object is shared by both builders, so each build overwrites the path and body of
     * the header returned before.
     */
    private HttpRequestHeader postRequest;

    /**
     * While false, readBufferLimited takes nothing and returns 0.
     */
    protected boolean connected = false;

    /**
     * Numbers the paths from nextPath: /0, /1, /2 and so on.
     */
    private long requestCounter = 0;

    private prirono.syncexec2.StreamReader httpStream = null;

    private long writtenBytes = 0, readBytes = 0;
    
    private final Runnable readTask = new HeaderReadTask( this );

    private final Runnable finishTask= new HttpConnectTask( this );

    /**
     * Set through setActive; until then writeInto returns 0 and read handlers stay off the
     * transport.
     */
    private boolean active = false;

    private final Http10Transport localAddress;

    private final Http10Transport remoteAddress;

    /**
     * Stops scheduleClose from queuing cleanupTask twice; setCloseScheduled can reset it.
     */
    private boolean closeScheduled = false;
    
    private final Runnable cleanupTask
	= new SessionLoop( this );

    public Http10ClientStreamSocket( Http10Transport localAddress,
                                     HttpAddress remoteUrl,
				     ConnectOptions connector,
                                     ConnectionContext2 transport,
                                     String path) {
	super( transport.getExecutor() );

        this.localAddress = localAddress;
        HostPort2 targetServer = transport.getRoot().getLeafType();
        HttpAddress remoteAddress =
            new HttpAddress( targetServer,
                             "/(client)",
                             "http://" + targetServer.toString() );
        this.remoteAddress = new Http10Transport( remoteAddress );

        this.path = path;
	this.remoteUrl = remoteUrl;
	this.transport = transport;
	this.connector = connector;
	this.httpStream
	    = new prirono.syncexec2.StreamReader( transport,
					       false, false, true );
	// The reader is attached to this socket before it starts, and readTask is set to run when it
	// is ready.
	tryAttach( this.httpStream );
	this.httpStream.setReadyTask( readTask );
	this.httpStream.start();
	this.httpStream.setTimeout( 10000 );
        addShutdownHook( transport );
        addShutdownHook( new ShutdownLogger(Http10ClientStreamSocket.this) );
    }

    public int writeInto(prirono.util.OctoBuffer buf, int count)
    {
	// Returns -1 once closed and 0 while inactive; otherwise it returns what the transport wrote,
	// adding positive counts to readBytes.
	if( isClosed() )
	    return -1;

	if( active ) {
            int written = transport.writeInto( buf, count );
            if( written > 0 )
                readBytes += written;
	    return written;
        } else
	    return 0;
    }

    public int readBufferLimited(DataReader cb, int sizeLimit)
    {
	if( sizeLimit < 0 ) {
	    Assert.verify( false, "prirono.socket3.stream.http.Http10ClientStreamChannel.java(Http10ClientStreamChannel.java:181)");
	}
	
	if( isClosed() || !isConnected() )
	    return 0; // (quietly)

	try {
	    // Takes no more than the reader holds, e.g. a sizeLimit of 8192 with 100 bytes remaining
	    // gives 100.
	    int num = Math.min( sizeLimit, cb.remaining() );
	    Task k;
	    k = new Task( Http10ClientStreamSocket.this,
                                             cb, num, false );
            // Further calls return 0 until onConnectFinished sets connected again.
            connected = false;
	    k.start();
	    tryAttach( k );
	    k.addRunnable( new ShutdownWatcher(Http10ClientStreamSocket.this, k) );
            writtenBytes += num;
	    return num;
	} catch( EndOfBufferException i1 ) {
	    Log.log( i1.getMessage(), 5, "http10cc" );
	    // A buffer underrun fails the whole socket with code 40025 and reports nothing taken.
	    fail( 40025 );
	    return 0;
	}
    }

    public ComponentMapper getRoot() {
        return remoteAddress;
    }
    
    public ComponentMapper getParentContext() {
        return localAddress;
    }

    public Object control(int cca, Object arg)
    {
	return transport.control(cca, arg );
    }

    public int available() { 
        // A fixed 32768 bytes, whatever the transport holds.
        return 32*1024;
    }

    @Override
    public void closeOutput()
    {
	try {
	    // The closing Task carries an empty reader and a count of 0; ConnectionTask is added to it
	    // the way ShutdownWatcher is for data Tasks.
	    Task k = new Task( Http10ClientStreamSocket.this, 
					     DataReader.EMPTY,0, true );
	    k.start();
	    tryAttach( k );
	    k.addRunnable( new ConnectionTask( Http10ClientStreamSocket.this, k) );
	} catch( EndOfBufferException i1 ) {
	    Log.log( i1.getMessage(), 5, "http10cc" );
        }
    }

    private HttpRequestHeader buildPostRequest(byte[] body)
    {
	if( postRequest == null ) {
	    postRequest = new HttpRequestHeader();
	    postRequest.setMethod( "POST" );
	    postRequest.setHeader
                ( HeaderName.CACHE_CONTROL, "no-cache" );
	    postRequest.setProtocol( "HTTP/1.0" );
	}
	// Each POST gets the next numbered path; a null body is sent as an empty one.
	postRequest.setFile( nextPath() );
	postRequest.setBody( body != null ? body : prirono.util.ArrayUtil.EMPTY_BYTES );
	return postRequest;
    }

    private HttpRequestHeader buildFinRequest()
    {
	if( postRequest == null ) {
	    postRequest = new HttpRequestHeader();
	    postRequest.setMethod( "POST" );
	    postRequest.setHeader( HeaderName.CACHE_CONTROL, "no-cache" );
	    postRequest.setProtocol( "HTTP/1.0" );
	}
	// The closing request uses the fixed path /FIN with no body and uses up no path number.
	postRequest.setFile( "/FIN" );
	postRequest.setBody( prirono.util.ArrayUtil.EMPTY_BYTES );
	return postRequest;
    }

    private String nextPath()
    {
	return "/" + requestCounter ++;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * @return true if a writer waits and the socket can take its data now
     */
    boolean hasPendingWrites() {
        return connected && writeHandler != null;
    }

    /**
     * Runs the handlers for the directions given as ready.
     *
     * @return true if a handler was run
     */
    boolean drain(boolean readReady, boolean writeReady) {
        return invokeInterests(readReady, writeReady);
    }

    @Override
    protected void scheduleClose()
    {
        if( !closeScheduled ) {
            // cleanupTask runs on the executor, not inside this call.
            getExecutor().execute(cleanupTask);
            closeScheduled = true;
        }
    }

    @Override
    public void setReadHandler( Cancellable rh ) {

	// A handler set before the socket is active is recorded only by the base class; the transport
	// sees only handlers set while active.
	if( active )
	    transport.setReadHandler( rh );

        super.setReadHandler( rh );
    }

    @Override
    public void unsetReadHandler( Cancellable rh ) {

	if( active )
	    transport.unsetReadHandler( rh );

        super.unsetReadHandler( rh );
    }

    @Override
    public String toString()
    {
	return "HTTP 1.0 stream socket "+getRoot()+" <-> "+getParentContext();
    }

    static void relayGd(Http10ClientStreamSocket socket, prirono.syncexec2.ShutdownTarget essential) {
	socket.shutdownWithStatusOf(essential, "essential");
    }

    static void relay(Http10ClientStreamSocket socket, prirono.syncexec2.ShutdownTarget essential) {
	socket.shutdownWithStatusOf(essential, "essential");
    }

    static long getReadBytes(Http10ClientStreamSocket socket) {
	return socket.readBytes;
    }

    static long getWrittenBytes(Http10ClientStreamSocket socket) {
	return socket.writtenBytes;
    }

    static HttpRequestHeader getFinRequest(Http10ClientStreamSocket socket) {
	return socket.buildFinRequest();
    }

    static HttpRequestHeader buildPostRequestOf(Http10ClientStreamSocket socket, byte[] body) {
	return socket.buildPostRequest(body);
    }

    static HttpAddress getUrl(Http10ClientStreamSocket socket) {
	return socket.remoteUrl;
    }

    static void setCloseScheduled(Http10ClientStreamSocket socket, boolean scheduled) {
	socket.closeScheduled = scheduled;
    }

    static boolean checkConnected(Http10ClientStreamSocket socket) {
	return socket.isConnected();
    }

    /**
     * Lets readBufferLimited accept the next chunk.
     */
    static void onConnectFinished(Http10ClientStreamSocket socket) {
	socket.connected = true;
    }

    static prirono.syncexec2.StreamReader getHttpStream(Http10ClientStreamSocket socket) {
	return socket.httpStream;
    }

    static void shutdownWithCode(Http10ClientStreamSocket socket, int code) {
	socket.fail(code);
    }

    static String getPath(Http10ClientStreamSocket socket) {
	return socket.path;
    }

    static void setPath(Http10ClientStreamSocket socket, String path) {
	socket.path = path;
    }

    static void setUrl(Http10ClientStreamSocket socket, HttpAddress url) {
	socket.remoteUrl = url;
    }

    static void setActive(Http10ClientStreamSocket socket, boolean active) {
	socket.active = active;
    }

    static ConnectionContext2 getTransport(Http10ClientStreamSocket socket) {
	return socket.transport;
    }

    static Runnable getFinishTask(Http10ClientStreamSocket socket) {
	return socket.finishTask;
    }
}
