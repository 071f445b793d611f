/*
 * Runnable that builds a frame from the captured bytes, stamped with the session's time source's
 * now(), and stores it as the session info.
 */
package prirono;

import prirono.syncexec2.DisposableRunnable;
import prirono.util.FrameUtil;

public class DecodeTask implements DisposableRunnable {
    final ClientSession owner;
    private final byte[] data;

    DecodeTask(ClientSession owner, byte[] data) {
        this.owner = owner;
        this.data = data;
    }

    public void run() {
        ClientSession.setSessionInfo(owner, FrameUtil.buildFrame(data, ClientSession.timeSourceOf(owner).now()));
    }
}
