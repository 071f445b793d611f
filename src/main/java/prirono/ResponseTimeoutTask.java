package prirono;

import prirono.util.DataReader;

/**
 * Runs when the request parked on an HTTP/1.1 write channel has waited 10 seconds for data: it is
 * answered with an empty 200 reply, so the client comes back with a new request.
 */
public class ResponseTimeoutTask implements Runnable {

    final Http11WriteChannel channel;

    ResponseTimeoutTask(Http11WriteChannel channel) {
        this.channel = channel;
    }

    public void run() {
        // A request already answered by writeData is not answered twice.
        if (this.channel.isShutdown() || !this.channel.isWaitingForData()) {
            return;
        }
        Http11WriteChannel.setWaiting(this.channel, false);
        HttpRequest request = Http11WriteChannel.getRequest(this.channel);
        request.send(Http11WriteChannel.buildReply(this.channel, 200, DataReader.empty));
    }
}
