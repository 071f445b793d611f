package prirono;

public class UdpResendTask implements Runnable {
    final UdpPayload owner;

    UdpResendTask(UdpPayload owner) {
        this.owner = owner;
    }

    /**
     * Logs the last response, then resends the payload.
     */
    public void run() {
        Log.log("resend called. lastResponse: " + UdpPayload.getLastResponse(this.owner), 15, "pe.UdpPay");
        UdpPayload.resend(this.owner);
    }
}
