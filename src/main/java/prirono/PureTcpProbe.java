/*
 * Checks whether a plain TCP connection can carry a short probe message, either by opening a
 * direct connection to a target host or by using a connection it is given. launch sends at once on
 * a given connection. Otherwise it opens a direct session and, through runWithFallback, continues
 * with StartTask or ConnectFailureTask. sendData writes the probe through a BufferWriter and then
 * runs ReceiveDataTask. The static helpers let those tasks read and set the probe's state, record
 * the XML result and fail the probe with a code.
 */
package prirono;

import prirono.util.xml.XmlNode;

public final class PureTcpProbe
    extends prirono.syncexec2.TaskSequence
    implements ExamTest
{

    /**
     * Only part of these bytes is sent: sendData writes all but the last five.
     */
    public static final byte[] probeBytes
        = prirono.util.BaseCodec.stringToBytes( "Hello wo####" );

    private final HostPort2 target;
    private ConnectionContext2 transport;
    private XmlNode xmlInfo;

    /**
     * True for the target-host constructor and given by the caller otherwise; isDirect holds only
     * when the probe succeeded and this is false.
     */
    private final boolean useProxy;

    String logPrefix = "";

    static final boolean debugEnabled() {
        return ProxyExaminer.isDebugMode();
    }

    public XmlNode getResult() {
        return xmlInfo;
    }

    private void debugLog(String msg)
    {
        if ( debugEnabled() ) {
            Log.log(
                logPrefix + msg,
                15, "pe.TsPTCP");
        }
    }

    PureTcpProbe( TcpExamOperation tcpDiagnose,
                  HostPort2 target)
    {
        super(tcpDiagnose.getComponent());
        if( target == null) {
            Assert.check( false, "prirono.proxy3.examclient.TestPureTcp.java(TestPureTcp.java:77)");
        }
        this.target = target;

        useProxy = true;
        
        if ( debugEnabled() ) {
            // The shutdown logger is added only in debug mode.
            addShutdownHook(new ProbeShutdownLogger(PureTcpProbe.this));
        }
    }

    PureTcpProbe(ConnectionContext2 cc, boolean useProxy)
    {
        super(cc.getExecutor());

        this.transport = cc;
        // The given connection is attached to the probe, as relayRequest does for later
        // connections.
        tryAttach(transport);
        this.target = null;
        this.useProxy = useProxy;
    }

    @Override
    protected void launch()
    {
        if (this.transport != null) {
            sendData();
        } else {
            ConnectingStream ci = 
                new TcpAddress2(target).
                    createSession(component.getSocketSystem(),
                        ConnectOptions.DIRECT);

            runWithFallback(ci, new StartTask(PureTcpProbe.this, ci), new ConnectFailureTask(this));
        }
    }

    private final Runnable sendTask = new ReceiveDataTask( this );

    private void sendData()
    {
        final String nodeName = context.getNodeId();

        if ( debugEnabled() ) {
            debugLog("sendData(), " + target);
        }

        prirono.util.OctoBuffer buffer = new prirono.util.OctoBuffer();
        buffer.writeShort(42);
        {
            for (int idx = 0; idx < probeBytes.length - 5; ++idx) {
                buffer.writeByte( probeBytes[ idx ] );
            }
        }

        // Four bytes are held back for a length filled in after the name; one marker byte follows
        // them.
        long lenPos = buffer.reserveWrite(4);
        buffer.writeByte( -92 );
        buffer.writeString( nodeName );
        // The length counts only what follows the marker byte, which is the encoded node name:
        // with lenPos 9 and the end at 20, it stores 20 - 14 = 6.
        buffer.putIntAt(lenPos, (int)(buffer.getEndPosition() - (lenPos+5)));

	// sendTask runs once the BufferWriter has written the probe to the connection.
	runThen( new prirono.syncexec2.BufferWriter( transport, buffer ), sendTask );
    }

    public boolean isEnabled()
    {
        return true;
    }

    public boolean isOptional()
    {
        return false;
    }

    // ---- ExamProbe

    public void setCompletionHandler(Runnable handler) {
        registerRunnable(handler);
    }

    public int getShutdownCode() {
        return getStatusCode();
    }

    /**
     * A pure TCP probe sees no proxy; it only tells whether the connection carried the probe.
     */
    public boolean isProxyDetected() {
        return false;
    }

    public boolean isDirect() {
        return isSuccessful() && !useProxy;
    }

    static boolean isUseProxy(PureTcpProbe probe) {
        return probe.useProxy;
    }

    static void setXmlInfo(PureTcpProbe probe, XmlNode info) {
        probe.xmlInfo = info;
    }

    /**
     * Runs the operation as a step of the probe, then the task.
     */
    static void relayWithTask(PureTcpProbe probe, prirono.syncexec2.Operation op, Runnable task) {
        probe.runThen(op, task);
    }

    static HostPort2 getTarget(PureTcpProbe probe) {
        return probe.target;
    }

    static ConnectionContext2 getTransport(PureTcpProbe probe) {
        return probe.transport;
    }

    static void debugLogOf(PureTcpProbe probe, String msg) {
        probe.debugLog(msg);
    }

    static void setTransport(PureTcpProbe probe, ConnectionContext2 transport) {
        probe.transport = transport;
    }

    /**
     * Makes the connection part of the probe, so that it is closed when the probe ends.
     */
    static boolean relayRequest(PureTcpProbe probe, prirono.syncexec2.ChildCompletable child) {
        return probe.tryAttach(child);
    }

    static void sendProbeOf(PureTcpProbe probe) {
        probe.sendData();
    }

    /**
     * Ends the probe as failed with the code.
     */
    static void checkFlag(PureTcpProbe probe, int code) {
        probe.failWithStatus(code);
    }
}
