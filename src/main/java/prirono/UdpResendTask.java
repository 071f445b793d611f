package prirono;

/**
 * Runnable that logs the probe's last response and has the UdpPayloadProbe send its probe packets.
 */
public class UdpResendTask implements Runnable {
    final UdpPayloadProbe owner;

    UdpResendTask(UdpPayloadProbe owner) {
        this.owner = owner;
    }

    public void run() {
        Log.log("resend called. lastResponse: " + UdpPayloadProbe.payloadProbeOf(this.owner), 15, "pe.UdpPay");
        UdpPayloadProbe.sendProbePacketsOf(this.owner);
    }
}
