package prirono;

/**
 * Runs when the capacity a shaper grants a shaped stream changes: the window of the stream is
 * resized to the new capacity, at least one part of 8000.
 */
public final class WindowUpdater implements Runnable {
    final ShapedStreamConfig config;
    private final Lifecycle stream;
    private final WindowSettings window;
    private final ComponentSupplier supplier;

    WindowUpdater(ShapedStreamConfig config, Lifecycle stream, WindowSettings window, ComponentSupplier supplier) {
        this.config = config;
        this.stream = stream;
        this.window = window;
        this.supplier = supplier;
    }

    public void run() {
        final int size = Math.max(1, (int) (supplier.getCapacity() / 8000L));
        window.level = size;
        window.offset = size * config.blockTime;
        window.size = config.blockTime;
        Log.log("Shaped stream " + stream + " now has window " + size, 15, "ShStrCnfg");
    }
}
