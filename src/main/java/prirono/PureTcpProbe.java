package prirono;

import prirono.util.xml.XmlNode;

public final class PureTcpProbe
    extends prirono.syncexec2.TaskSequence
    implements ExamTest
{

    public static final byte[] probeBytes
        = prirono.util.BaseCodec.stringToBytes( "Hello wo####" );

    private final HostPort2 target;
    private ConnectionContext2 transport;
    private XmlNode xmlInfo;

    private final boolean useProxy;

    String logPrefix = "";

    private static final boolean isDebugOn() {
        return ProxyExaminer.isDebugMode();
    }

    public XmlNode getXmlInfo() {
        return xmlInfo;
    }

    private void debugLog(String msg)
    {
        if ( isDebugOn() ) {
            Log.log(
                (Object) (logPrefix + msg),
                15, "pe.TsPTCP");
        }
    }

    PureTcpProbe( TcpExamOperation tcpDiagnose,
                  HostPort2 target)
    {
        super(tcpDiagnose.getExecutor());
        if( target == null) {
            // A null target is reported through Assert.check; this constructor always connects to
            // the target itself.
            Assert.check( false, "prirono.proxy3.examclient.TestPureTcp.java(TestPureTcp.java:77)");
        }
        this.target = target;

        // The target constructor always sets useProxy to true.
        useProxy = true;
        
        if ( isDebugOn() ) {
            addShutdownHook(new ProbeShutdownLogger(PureTcpProbe.this));
        }
    }

    PureTcpProbe(ConnectionContext2 cc, boolean useProxy)
    {
        super(cc.getExecutor());

        this.transport = cc;
        tryAttach(transport);
        this.target = null;
        this.useProxy = useProxy;
    }

    @Override
    protected void launch()
    {
        // With a given connection the probe sends at once; otherwise it connects first and falls
        // back on failure.
        if (this.transport != null) {
            sendData();
        } else {
            ConnectAttempt ci = 
                new TcpAddress2(target).
                    connect(context.getNetwork(),
                        ConnectOptions.DEFAULT);

            runWithFallback(ci, new StartTask(PureTcpProbe.this, ci), new ConnectFailureTask(this));
        }
    }

    private final Runnable sendTask = new ReceiveDataTask( this );

    private void sendData()
    {
        final String nodeName = context.getRegistry().getNodeName();

        if ( isDebugOn() ) {
            debugLog("sendData(), " + target);
        }

        prirono.util.OctoBuffer buffer = new prirono.util.OctoBuffer();
        buffer.writeShort(42);
        {
            // All but the last 5 probe bytes are sent, so 7 of the 12.
            for (int idx = 0; idx < probeBytes.length - 5; ++idx) {
                buffer.writeByte( probeBytes[ idx ] );
            }
        }

        // A 4-byte length slot is reserved and filled in once the node name is written.
        long lenPos = buffer.reserveWrite(4);
        buffer.writeByte( -92 );
        buffer.writeString( nodeName );
        // The stored length counts from past the 4 length bytes and the marker byte to the end of
        // the buffer.
        buffer.putIntAt(lenPos, (int)(buffer.getEndPosition() - (lenPos+5)));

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

    static HostPort2 getTarget(PureTcpProbe probe) {
        return probe.target;
    }

    static ConnectionContext2 getTransport(PureTcpProbe probe) {
        return probe.transport;
    }

    static void debugLogOf(PureTcpProbe probe, String msg) {
        probe.debugLog(msg);
    }
}
