/*
 * Socket factory built on Java NIO: each call opens a fresh Selector, ServerSocketChannel or
 * SocketChannel and wraps it in a NioSelector, ServerChannel or NioSocket, letting open failures
 * surface as IOException.
 */
package prirono;

import java.io.IOException;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * Java New IO
 */
public final class Dispatcher extends AbstractSocketFactory
{
    /**
     * The defaultTimer flag has no effect on the selector made.
     */
    @Override
    public AbstractCollectionProvider newSelector(boolean defaultTimer) throws IOException
    {
        return new NioSelector(this, Selector.open());
    }

    @Override
    public StreamSource newServerSocket() throws IOException
    {
        return new ServerChannel(ServerSocketChannel.open());
    }

    @Override
    public ConnectionRequest newSocket() throws IOException
    {
        return new NioSocket(SocketChannel.open(), false);
    }

    @Override
    public String toString()
    {
        return "JavaNIO";
    }
}
