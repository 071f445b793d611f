package prirono;

import java.io.IOException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

import prirono.collections.util.CircularArrayList;
import prirono.collections.util.Collection;

/**
 * A selector on java.nio: channels are registered with the wrapped Selector, and each selected key
 * carries the TaskHandle of its registration as attachment.
 */
public final class NioSelector extends PollStruct {

    final Selector selector;

    NioSelector(AbstractSocketFactory factory, Selector selector) {
        super(factory);
        this.selector = selector;
    }

    /**
     * Selects, waiting at most duration milliseconds (0 waits until a channel is ready or a wakeup
     * comes), and takes the selected keys off the selected set.
     * @return the TaskHandles of the ready channels
     */
    @Override
    public Collection collect(long duration) throws IOException {
        final Iterator keys;
        try {
            selector.select(duration);
            keys = selector.selectedKeys().iterator();
        } catch (ClosedSelectorException e) {
            throw new IOException("Selector is closed");
        }
        final CircularArrayList ready = new CircularArrayList();
        while (keys.hasNext()) {
            final SelectionKey key = (SelectionKey) keys.next();
            keys.remove();
            // A key registered without a handle cannot be dispatched, so it is left out.
            final Object handle = key.attachment();
            if (handle instanceof TaskHandle) {
                ready.add(handle);
            }
        }
        return ready;
    }

    /**
     * Opens a new selector of the same provider; null if that fails.
     */
    @Override
    public AbstractCollectionProvider copy() {
        try {
            return new NioSelector(owner, selector.provider().openSelector());
        } catch (IOException e) {
            Log.log(e, "Could not open a new selector", 10, "nio");
            return null;
        }
    }

    /**
     * Wakes the selector.
     */
    @Override
    public void run() {
        wakeup();
    }

    @Override
    public void reset() {
        try {
            // selectNow clears a pending wakeup; keys it selects stay in the selected set for the
            // next select.
            selector.selectNow();
        } catch (IOException e) {
            Log.log("When resetting selector: " + e, null, 138, "nio");
        } catch (ClosedSelectorException e) {
            // closed already: nothing to clear
        }
    }

    @Override
    public void wakeup() {
        selector.wakeup();
    }

    @Override
    public void close() {
        try {
            selector.close();
        } catch (IOException e) {
            Log.log("When closing selector: " + e, null, 138, "nio");
        }
    }

    @Override
    public String toString() {
        return "NIO selector of " + owner;
    }
}
