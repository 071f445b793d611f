package prirono;

/**
 * Runs when the shaper's component for a shaped stream changes state, and logs it.
 */
public final class ReplyHandler implements Runnable {
    final ShapedStreamConfig config;

    ReplyHandler(ShapedStreamConfig config) {
        this.config = config;
    }

    public void run() {
        Log.log("Shaper changed for " + config.streamId, 15, "ShStrCnfg");
    }
}
