/*
 * Owns one NIO SelectionKey: getSize reads its ready operations and setSize sets its interest
 * operations, both in the local bit layout, and run cancels the key.
 */
package prirono;

import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;

/**
 * Holds one NIO SelectionKey and translates between its operation bits and the local ones.
 */
public final class SelectionKeyChannel extends TaskHandle {
    private final SelectionKey selectionKey;

    public SelectionKeyChannel(Selector2 selector, AbstractCollectionProvider provider, SelectionKey key) {
        super(selector, provider);
        selectionKey = key;
        // The key is attached to this wrapper, so anything holding the key can reach the wrapper.
        key.attach(this);
    }

    /**
     * Local bits: 1 accept, 2 connect, 4 read, 8 write; for example OP_READ | OP_WRITE gives 12.
     * toSelectionOps is the exact inverse for these four bits, and any other bits are dropped.
     */
    static int toLocalOps(int i) {
        int r = 0;
        if ((i & SelectionKey.OP_ACCEPT) != 0) r |= 1;
        if ((i & SelectionKey.OP_READ) != 0) r |= 4;
        if ((i & SelectionKey.OP_WRITE) != 0) r |= 8;
        if ((i & SelectionKey.OP_CONNECT) != 0) r |= 2;
        return r;
    }

    static int toSelectionOps(int ops) {
        int r = 0;
        if ((ops & 1) != 0) r |= SelectionKey.OP_ACCEPT;
        if ((ops & 4) != 0) r |= SelectionKey.OP_READ;
        if ((ops & 8) != 0) r |= SelectionKey.OP_WRITE;
        if ((ops & 2) != 0) r |= SelectionKey.OP_CONNECT;
        return r;
    }

    @Override
    public void run() {
        selectionKey.cancel();
    }

    @Override
    public int getSize() {
        try {
            return toLocalOps(selectionKey.readyOps());
        } catch (CancelledKeyException e) {
            // A cancelled key reports nothing ready.
            return 0;
        }
    }

    @Override
    public void setSize(int size) {
        try {
            // A cancelled key is left as it is, and a NullPointerException is only logged.
            selectionKey.interestOps(toSelectionOps(size));
        } catch (NullPointerException e) {
            Log.log("Caught NullPointerException!!! " + e, 15, "NIOSelKey");
            // Do nothing
        } catch (CancelledKeyException e) {
            // Do nothing
        }
    }
}
