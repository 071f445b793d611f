package prirono;

/**
 * Starts the check of UDP send failures of a socket system.
 */
public final class UdpCheckTask implements Runnable {
    final Context context;

    UdpCheckTask(Context context) {
        this.context = context;
    }

    public void run() {
        Context.triggerUdpCheck(context);
    }

    @Override
    public String toString() {
        return "UDP check of " + context.component;
    }
}
