/*
 * Adapts a socket component to ConnectionContext2 by routing each public member onto a few
 * inherited operations. Writes go through the readBufferLimited overload that takes a DataReader,
 * and reads go through read. Listener calls become setReadHandler or unsetReadHandler, state
 * queries use isRunning, isShutdown and isSuccessful, and completion hooks use registerRunnable.
 * Subclasses supply doClose, which closeOutput, close and closeWith call only while the stream
 * runs, before finish; abort skips it. Moving to another component is refused by default and fails
 * the stream.
 */
package prirono;

import prirono.syncexec2.CompletionResult;
import prirono.syncexec2.Reasons;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * Base class for streams implementing Connection.
 */
public abstract class AbstractStream extends SocketInterests implements ConnectionContext2
{
    public AbstractStream(SyncTSComponent component) {super(component);}

    /**
     * The output is closed only while the stream still runs, but finish(Reasons.END) is called
     * either way, so on a stopped stream this only passes END to finish.
     */
    public final void closeOutput() 
    {
        if (isRunning())
        {
            doClose();
        }
        finish(Reasons.END);
    }

    protected abstract void doClose();


    public final int writeBuffer(DataReader data)
    {
        // Integer.MAX_VALUE puts no limit of its own on the write; the DataReader overload of
        // readBufferLimited decides how much it takes.
        return readBufferLimited(data, Integer.MAX_VALUE);
    }

    public int writeBytes(byte[] buffer, int start, int length)
    {
        // The cast selects the DataReader overload of readBufferLimited, not the OctoBuffer one
        // below, which reads instead of writing; the slice is capped at length bytes.
        return readBufferLimited((DataReader) new OctoBuffer(buffer, start, length), length);
    }

    public final int readInto(OctoBuffer sink)
    {
        // Each call reads at most 100000 bytes into the sink.
        return read(sink, 100000);
    }
    
    /**
     * The default logs the attempt, fails the stream with status 40025 and returns false, so a
     * move request ends this stream instead of being ignored; canMove also reports false here.
     */
    public boolean moveTo(SyncTSComponent component, OctoBuffer buffer, PacketHandler handler)
    {
        Log.log("Attempt to move " + this + " to " + component, 5, "socksys");
        failWithStatus(40025);
        return false;
    }

    public boolean canMove() {return false;}

    // ---- the ConnectionContext2 members a stream gets from the ones above

    /**
     * Writes the bytes of the reader; the same as writeBuffer.
     */
    public final int readBuffer(DataReader data)
    {
        return writeBuffer(data);
    }

    /**
     * This and readBuffer are two more names for writeBuffer; all three share one write path.
     */
    public final int write(DataReader data)
    {
        return writeBuffer(data);
    }

    /**
     * Writes the slice through writeBytes, as readBuffer does for a reader.
     */
    public final int readBytes(byte[] buffer, int start, int length)
    {
        return writeBytes(buffer, start, length);
    }

    /**
     * Reads into the sink through read; writeInto below does the same.
     */
    public final int readBufferLimited(OctoBuffer sink, int maxBytes)
    {
        return read(sink, maxBytes);
    }

    public final int writeInto(OctoBuffer sink, int maxBytes)
    {
        return read(sink, maxBytes);
    }

    public final int maxWriteSize()
    {
        // The size reported for writing is whatever available() returns.
        return available();
    }

    /**
     * A stream keeps no output of its own, so there is nothing to push out.
     */
    public void flush()
    {
    }

    public final SyncTSComponent getExecutor()
    {
        return getComponent();
    }

    /**
     * A stream is known by its remote end.
     */
    public Object getKey()
    {
        return getParentContext();
    }

    public final void setReader(Cancellable handler)
    {
        setReadHandler(handler);
    }

    public final void pauseReading(Cancellable handler)
    {
        unsetReadHandler(handler);
    }

    public final void resumeReading(Cancellable handler)
    {
        setReadHandler(handler);
    }

    /**
     * Pausing and resuming writing use removeListener and addListener, which by default change the
     * read handler; subclasses may override those two.
     */
    public final void pauseWriting(StreamLink handler)
    {
        removeListener(handler);
    }

    public final void resumeWriting(StreamLink handler)
    {
        addListener(handler);
    }

    public void addListener(Cancellable handler)
    {
        setReadHandler(handler);
    }

    public void removeListener(Cancellable handler)
    {
        unsetReadHandler(handler);
    }

    public final void addReadListener(Cancellable handler)
    {
        setReadHandler(handler);
    }

    public final void removeReadListener(Cancellable handler)
    {
        unsetReadHandler(handler);
    }

    public void addReadListener(ReadListener listener)
    {
        setReadHandler(listener);
    }

    public void removeReadListener(ReadListener listener)
    {
        unsetReadHandler(listener);
    }

    public final void unsetReadable(Cancellable handler)
    {
        unsetReadHandler(handler);
    }

    /**
     * The listener is told through a link kept as the write handler.
     */
    public final void addWriteListener(WriteListener listener)
    {
        // The wrapper lets a WriteListener go through the Cancellable-based addListener; each call
        // creates a new wrapper.
        addListener(new AdaptedWriteListener(listener));
    }

    /**
     * Removes the link of the listener if it is the write handler; null removes any.
     */
    public final void removeWriteListener(WriteListener listener)
    {
        // When the current writeHandler wraps this exact listener, that same object is removed;
        // otherwise a new wrapper for the listener is passed to removeListener.
        if (listener != null && writeHandler instanceof AdaptedWriteListener
                && ((AdaptedWriteListener) writeHandler).listener == listener)
        {
            removeListener(writeHandler);
        }
        else
        {
            removeListener(listener == null ? null : new AdaptedWriteListener(listener));
        }
    }

    public boolean isOpen()
    {
        return isRunning();
    }

    public boolean isConnected()
    {
        return isOpen();
    }

    public final boolean isClosed()
    {
        return isShutdown();
    }

    public final boolean isFailed()
    {
        // A running stream is never failed; failure needs shutdown without success.
        return isShutdown() && !isSuccessful();
    }

    public final boolean hasFailed()
    {
        return isFailed();
    }

    /**
     * Completion handlers and finalizers are registered the same way, so both run under the same
     * rules.
     */
    public final void addCompletionHandler(Runnable task)
    {
        registerRunnable(task);
    }

    public final void addFinalizer(Runnable task)
    {
        registerRunnable(task);
    }

    /**
     * Moving onto the stream's own component needs nothing; another component takes it only
     * through moveTo.
     */
    public final void attach(SyncTSComponent target)
    {
        // With the default moveTo, attaching to any other component fails the stream with status
        // 40025.
        if (target != getComponent())
        {
            moveTo(target, null, null);
        }
    }

    public final void setAttribute(int option, Object value)
    {
        // setAttribute drops the value setOption returns; control and invoke pass it back.
        setOption(option, value);
    }

    public final Object control(int command, Object argument)
    {
        return setOption(command, argument);
    }

    public final Object invoke(int command, Object argument)
    {
        return setOption(command, argument);
    }

    public final void close()
    {
        // flush runs before the close so that a subclass that buffers output can push it out
        // first; here flush does nothing.
        flush();
        closeOutput();
    }

    /**
     * Closes the output, then ends with the result.
     */
    public final void closeWith(CompletionResult result)
    {
        if (isRunning())
        {
            doClose();
        }
        finish(result);
    }

    /**
     * Ends with the reason at once, without closing the output first.
     */
    public final void abort(CompletionResult reason)
    {
        finish(reason);
    }

}
