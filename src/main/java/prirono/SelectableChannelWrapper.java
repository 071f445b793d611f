package prirono;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.spi.AbstractSelectableChannel;

import prirono.syncexec2.ChannelBase;

/**
 * Base class for wrappers around a selectable NIO channel.
 */
public abstract class SelectableChannelWrapper extends ChannelBase implements Selector2 {
    /**
     * to be overwritten in subclasses to return the raw channel.
     */
    abstract AbstractSelectableChannel getChannel();

    /**
     * Registered with no interest ops; interest is set later through the returned key. A closed
     * channel gives null.
     */
    public final TaskHandle register(AbstractCollectionProvider target) {
        // we use zero as interest
        try {
            return new SelectionKeyChannel(this, target,
                getChannel().register(((NioSelector)target).selector, 0)
           );
        } catch (ClosedChannelException ex) {
            return null;
        }
    }

    public final void configureBlocking(boolean blocking) {
         try {
            getChannel().configureBlocking(blocking);
        } catch (ClosedChannelException ex) {
        } catch (IOException ex) {
            Log.log("When configureing blocking: "+ex,null,138,"nio");
        }
    }

    /**
     * Running the channel as an action closes it.
     */
    public final void run() {
        close();
    }

    public void close() {
        try {
            final AbstractSelectableChannel chan = getChannel();
            // Null channels are skipped so close can be called before a channel exists.
            if (chan != null) chan.close();
        } catch (IOException ex) {
            Log.log("When closing socket: " + ex, null, 138, "nio");
        }
    }


}
