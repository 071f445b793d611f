package prirono;

import java.net.InetAddress;
import java.net.UnknownHostException;

import prirono.collections.util.CircularArrayList;

/**
 * Run on the log sender's component: resolves the host of each log server by DNS and keeps, in
 * order, the servers whose host resolves. The sender waits for it and takes the list afterwards.
 */
public class FindLogServersTask implements Runnable {

    final HttpLogSender owner;
    private final OctoURL[] candidates;
    private final CircularArrayList available;

    FindLogServersTask(HttpLogSender owner, OctoURL[] candidates, CircularArrayList available) {
        this.owner = owner;
        this.candidates = candidates;
        this.available = available;
    }

    public void run() {
        for (int i = 0; i < this.candidates.length; i++) {
            final OctoURL server = this.candidates[i];
            if (server == null || this.available.containsKey(server)) {
                continue;
            }
            try {
                final InetAddress[] addresses = InetAddress.getAllByName(server.getHost());
                if (addresses.length != 0) {
                    this.available.add(server);
                }
            } catch (UnknownHostException e) {
                Log.log("Cannot resolve log server " + server + ": " + e.getMessage(), 20, "HttpLogSn2");
            }
        }
    }
}
