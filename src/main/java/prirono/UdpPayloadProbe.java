/*
 * Finds a host's usable UDP payload size in rounds. doStart creates a direct socket action on the
 * transport and adds a UdpConnectTask to it, and setDatagramSocket stores the socket the rounds
 * send through. Each round sends a probe and a follow-up packet of the policy's tryNext size and
 * schedules a resend after 500 ms. onResult parses each reply as XML into a UdpRetryPolicy; a
 * newer one replaces the policy and starts the next round or, when its tryNext is -1, completes
 * the operation with 40001.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;

/**
 * Determines the usable UDP payload size by sending test datagrams.
 */
public final class UdpPayloadProbe extends prirono.syncexec2.TimedOperation implements Binder
{
    private final OctogramEndpoint transport;
    private final String host;
    private SocksChannelBase datagramSocket;
    private UdpRetryPolicy payloadProbe;
    private final ScheduleableRunnable retryTimer;

    UdpPayloadProbe(SyncTSComponent ct,
        OctogramEndpoint transport, UdpRetryPolicy payloadProbe, String host)
    {
        super(ct);
        this.transport = transport;
        this.payloadProbe = payloadProbe;
        this.host = host;
        this.retryTimer = new ScheduleableRunnable(this.component, new UdpResendTask(this));
        // A policy with nothing left to try, tryNext -1, completes the operation at once in the
        // constructor.
        if (payloadProbe.tryNext == -1) {
            complete(40001);
        }
        else {
            if ( isDebug() )
                Log.log(String.valueOf(payloadProbe), 15, "pe.UdpPay");
        }
    }

    public void onResult(ReceivedDatagram datagram)
    {
        UdpRetryPolicy errors;
        try {
            // A reply that does not parse is logged and dropped; the scheduled resend stays in
            // place.
            errors = UdpRetryPolicy.fromXml(prirono.util.xml.XmlParser.parseBytes(datagram.getBuffer().toByteArray()));
        }
        catch (prirono.util.ContextException e) {
            Log.logError(e, "While parsing response", 12, "pe.UdpPay");
            return;
        }
        if (isDebug()) Log.log("receiveDatagram(" + errors + ")", 15, "pe.UdpPay");
        if (!errors.isValid()) {
            // Replace an invalid response with its clamped form
            errors = errors.clamped();
        }

        // Replies whose id is not above the current policy's id are ignored: with current id 3,
        // ids 2 and 3 are dropped and 4 is taken.
        if (errors.id <= this.payloadProbe.id) return;

        // The final reply becomes the policy, so getPayloadSize then reports its maxPositive.
        if (errors.tryNext == -1) {
            if ( isDebug() )
                Log.log(String.valueOf(errors), 15, "pe.UdpPay");
            Log.log("Found udp payload size: " + errors.maxPositive, 15, "pe.UdpPay");
            this.payloadProbe = errors;
            this.complete(40001);
        }
        else {
            if (isDebug()) Log.log(String.valueOf(errors), 15, "pe.UdpPay");
            this.payloadProbe = errors;
            if (isDebug()) Log.log("tryNext = " + payloadProbe.tryNext, 15, "pe.UdpPay");
            // Send another packet
            this.sendProbePackets();
        }
    }

    @Override
    protected void doStart()
    {
        SocketCallback sender = this.transport.createAction(this.component.getSocketSystem(), ConnectOptions.DIRECT);
        this.addChild(sender);
        sender.addRunnable(new UdpConnectTask(this, sender));
        this.addRunnable(prirono.util.RunnableFactory.closeTask(this.retryTimer));
    }

    int getPayloadSize()
    {
        // Reports maxPositive of the current policy, or 0 when there is none.
        return this.payloadProbe == null ? 0 : this.payloadProbe.maxPositive;
    }
    
    boolean hasLargePayload()
    {
        if (this.payloadProbe == null) return false;
        // Large means a maxPositive of at least 508; 507 is not.
        if (payloadProbe.maxPositive >= 508) return true;
        return false;
    }
    
    private static final boolean isDebug()
    {
        return ProxyExaminer.isDebugMode();
    }

    private void sendProbePackets()
    {
        // Nothing is sent once the operation is finished.
        if (this.isFinished()) return;
        int nextSize = this.payloadProbe.tryNext;
        if (nextSize == -1) {
            Log.log("tryNext is -1", 5, "pe.UdpPay");
            complete(40001);
            return;
        }

        int priority = this.transport.getPriority();
        
        if (isDebug()) Log.log("send(), tryNext = " + nextSize, 15, "pe.UdpPay");

        ProbePacket packet = ProbePacket.probe(this.host, nextSize, priority);
        // The probe goes out with timeout 1 and the follow-up through send with timeout 0; a
        // failed send is only logged and the resend is still scheduled.
        if (!this.datagramSocket.sendTo(packet.toBuffer(), 1, this.transport)) {
            Log.log("Failed to send test packet.", 15, "pe.UdpPay");
        }

        ProbePacket followUp = ProbePacket.followUp(this.host, nextSize, priority);
        if (!this.datagramSocket.send(followUp.toBuffer(), transport)) {
            Log.log("Failed to send test follow up packet.", 15, "pe.UdpPay");
        }

        // Resend
        this.retryTimer.schedule(500L);
    }

    static UdpRetryPolicy payloadProbeOf(UdpPayloadProbe probe)
    {
        return probe.payloadProbe;
    }

    static void sendProbePacketsOf(UdpPayloadProbe probe)
    {
        probe.sendProbePackets();
    }

    static boolean trackAwaitableOf(UdpPayloadProbe probe, prirono.syncexec2.Awaitable awaitable)
    {
        return probe.addChild(awaitable);
    }

    static void setDatagramSocket(UdpPayloadProbe probe, SocksChannelBase datagramSocket)
    {
        probe.datagramSocket = datagramSocket;
    }

    static SocksChannelBase datagramSocketOf(UdpPayloadProbe probe)
    {
        return probe.datagramSocket;
    }

    static boolean trackChildOf(UdpPayloadProbe probe, prirono.syncexec2.ChildCompletable child)
    {
        return probe.addChild(child);
    }
}
