/*
 * Drives an SSLEngine for one side of a connection, moving bytes between it and OctoBuffers:
 * inputBuffer collects encrypted bytes read from the connection, and outputBuffer holds encrypted
 * bytes waiting to be written. state goes from 0 (a server before initHandshake) to 1
 * (handshaking) to 2 (finished), and initHandshake, the read and write operations and
 * finishHandshake each require a given state. wrap and unwrap adapt the OctoBuffers to ByteBuffers
 * through views and wrappers released in finally blocks, and store the engine's last result. One
 * static ByteBuffer, shared by all instances, is the data buffer used when a caller passes null.
 */
package prirono;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

import prirono.ClosedException;
import prirono.syncexec2.OperationAttemptSequential;
import prirono.syncexec2.ReadOperation;
import prirono.syncexec2.TimedOperation;
import prirono.util.BufferView;
import prirono.util.ByteSequence;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;
import prirono.util.WritableBufferWrapper;

/**
 * Moves data between buffers and an SSLEngine.
 */
public final class SslCore 
{
    private static final Waitable log = Waitable.create("SSLCore");

    final SSLEngine engine;
    private final OctoBuffer inputBuffer = new OctoBuffer(), outputBuffer = new OctoBuffer();
    private final WritableBufferWrapper appWritable;
    private final BufferView appView, packetView;
    private final WritableBufferWrapper packetWritable;
    private final int packetSize;
    /**
     * One packet plus 32768 bytes; readFromConnection never fills inputBuffer past this.
     */
    private final int maxInputSize;
    /**
     * Input length at the last underflow. Input counts as pending only when more bytes than this
     * are buffered, so an incomplete record is not unwrapped again until new data arrives.
     */
    private int pendingInputSize;
    private final String prefix;
    private int state;
    private boolean closed;
    private SSLEngineResult lastResult;

    /**
     * Allocated once, sized by the first engine's application buffer size, under the lock on log;
     * wrap and unwrap require its position to be 0.
     */
    private static ByteBuffer sharedBuffer;

    /**
     * Creates an engine in server mode if fromServer is true, otherwise in client mode.
     */
    SslCore(SSLContext context, boolean fromServer)
    {
        // A server starts at 0 and needs initHandshake, while a client starts at 1. The first
        // lastResult shows who acts first: the server must unwrap, the client must wrap.
        state = fromServer ? 0 : 1;
        prefix = fromServer ? "[server] " : "[client] ";
        lastResult = new SSLEngineResult
        (
            SSLEngineResult.Status.OK, fromServer ? 
                SSLEngineResult.HandshakeStatus.NEED_UNWRAP : SSLEngineResult.HandshakeStatus.NEED_WRAP,
            0, 0
        );
        // The engine is created while holding the context's lock, so cores sharing a context
        // create engines one at a time.
        synchronized (context) {engine = context.createSSLEngine();}
        engine.setUseClientMode(!fromServer);
        engine.setWantClientAuth(false);
        packetSize = engine.getSession().getPacketBufferSize();
        packetView = new BufferView(packetSize);
        packetWritable = new WritableBufferWrapper(packetSize);
        final int appBufferSize = engine.getSession().getApplicationBufferSize();
        appWritable = new WritableBufferWrapper(appBufferSize);
        appView = new BufferView(appBufferSize);
        maxInputSize = packetSize + 32768;
        synchronized (log)
        {
            if (sharedBuffer == null) {sharedBuffer = ByteBuffer.allocate(appBufferSize);}
        }
    }

    /**
     * Marks the handshake as completed.
     */
    SslCore finishHandshake()
    {
        if (state != 1)
        {
            Assert.require(false, "prirono.socket3.stream.ssl.SSLCore.java(SSLCore.java:68)");
        }
        state = 2;
        return this;
    }

    SSLEngineResult getLastResult()
    {
        if (lastResult == null)
        {
            Assert.require(false, "prirono.socket3.stream.ssl.SSLCore.java(SSLCore.java:74)");
        }
        return lastResult;
    }

    boolean isOutboundDone() {return engine.isOutboundDone();}
    void closeOutbound() {engine.closeOutbound();}
    Runnable getDelegatedTask() {return engine.getDelegatedTask();}

    int outboundSize() {return outputBuffer.digestLength();}

    /**
     * Initializes the core for SSL negotiation with the given handshake input.
     */
    void initHandshake(OctoBuffer raw)
    {
        if (state != 0)
        {
            Assert.require(false, "prirono.socket3.stream.ssl.SSLCore.java(SSLCore.java:93)");
        }
        // The given bytes go into inputBuffer before anything is read, and the state then allows
        // the read and write operations.
        inputBuffer.writeFrom((ByteSequence) raw);
        state = 1;
    }

    TimedOperation createReadOperation(ConnectionContext2 source, int timeoutMs)
    {
        if (state != 1)
        {
            Assert.require(false, "prirono.socket3.stream.ssl.SSLCore.java(SSLCore.java:98)");
        }
        // Each read puts at least 1 and at most 100000 bytes into inputBuffer, under the given
        // timeout.
        ReadOperation read = new ReadOperation(source, inputBuffer, 1, 100000);
        read.scheduleTimeout(timeoutMs);
        return read;
    }

    TimedOperation createWriteOperation(ConnectionContext2 sink, int timeoutMs)
    {
        if (state != 1)
        {
            Assert.require(false, "prirono.socket3.stream.ssl.SSLCore.java(SSLCore.java:104)");
        }
        OperationAttemptSequential write = new OperationAttemptSequential(sink, outputBuffer);
        write.scheduleTimeout(timeoutMs);
        return write;
    }

    /**
     * True if end of stream was received and no input is pending.
     */
    boolean needsMoreInput() {return closed && !hasPendingInput();}
    boolean isClosed() {return closed;}

    /**
     * Reads more input unless input is already pending; returns whether input is pending.
     */
    boolean readFromConnection(ConnectionContext2 source) throws IOException
    {
        inputBuffer.digestLength();
        // Pending input is used before reading again, and a closed source throws ClosedException.
        // closed records end of stream when read returns -1. The read is capped so inputBuffer
        // stays within maxInputSize: with a limit of 49477 and 20000 bytes buffered, at most 29477
        // more are read.
        if (hasPendingInput())
        {
            return true;
        }
        else if (source.isClosed()) {throw new ClosedException();}
        closed = source.read(inputBuffer, maxInputSize - inputBuffer.digestLength()) == -1;
        return hasPendingInput();
    }

    boolean writeToConnection(ConnectionContext2 sink) throws IOException
    {
        // Returns true once everything is written. An empty buffer is done without touching the
        // sink; otherwise one write is tried, and false means bytes remain.
        if (outputBuffer.isEmpty()) {return true;}
        else if (sink.isClosed()) {throw new ClosedException();}
        sink.write(outputBuffer);
        return outputBuffer.isEmpty();
    }

    boolean hasPendingInput()
    {
        // After an underflow at 300 bytes, 300 buffered bytes are not pending but 301 are; after
        // OK, pendingInputSize is 0 and any byte counts.
        if (inputBuffer.digestLength() > pendingInputSize)
        {
            return true;
        }
        else {return false;}
    }

    /**
     * Encodes the given application data, or the shared buffer if it is null, into the output buffer.
     */
    void wrap(DataReader input) throws SSLException
    {
        // The shared buffer must be empty, and each wrap is expected to start on an empty
        // outputBuffer.
        if (sharedBuffer.position() != 0)
        {
            Assert.require(false, "prirono.socket3.stream.ssl.SSLCore.java(SSLCore.java:160)");
        }
        if (!outputBuffer.isEmpty())
        {
            Assert.expect(false, "prirono.socket3.stream.ssl.SSLCore.java(SSLCore.java:161)");
        }

        try
        {
            lastResult = engine.wrap
            (
                input == null ? sharedBuffer : appView.wrap(input),
                packetWritable.wrap(outputBuffer)
            );
            if (lastResult.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW)
            {
                Assert.require(false, "prirono.socket3.stream.ssl.SSLCore.java(SSLCore.java:165)");
            }
        }
        finally
        {
            // Release happens in finally so the views are freed even when the engine throws;
            // appView is released only when it was used.
            if (input != null) {appView.release();}
            packetWritable.release();
            lastResult.toString().replace('\n', ' ');
        }
    }

    /**
     * Decodes pending input into the given buffer, or into the shared buffer if it is null.
     * On underflow, remembers the pending input size so that more input is read first.
     */
    void unwrap(OctoBuffer output) throws SSLException
    {
        if (sharedBuffer.position() != 0)
        {
            Assert.require(false, "prirono.socket3.stream.ssl.SSLCore.java(SSLCore.java:177)");
        }

        // The result goes into output through appWritable, or into the shared buffer when output
        // is null.
        final ByteBuffer appBuffer = 
            output == null ? sharedBuffer : appWritable.wrap(output);
        try
        {
            final ByteBuffer packetBuffer = 
                packetView.wrap(inputBuffer);
            try
            {
                lastResult = engine.unwrap
                (
                    packetBuffer,
                    appBuffer
                );
                if (lastResult.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW)
                {
                    Assert.require
                    (
                        false,
                        appBuffer.capacity() + " " + appBuffer.remaining() +
                        (output == null ? "" : " " + output.digestLength() + " " + output.capacity())
                    );
                }
                // OK clears pendingInputSize; BUFFER_UNDERFLOW stores the current input length so
                // hasPendingInput stays false until more bytes arrive. Any other status, such as
                // CLOSED, leaves it unchanged.
                if (lastResult.getStatus() == SSLEngineResult.Status.OK)
                {
                    pendingInputSize = 0;
                    return;
                }
                else if (lastResult.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW)
                {
                    pendingInputSize = inputBuffer.digestLength();
                    return;
                }
            }
            finally
            {
                packetView.release();
                lastResult.toString().replace('\n', ' ');
            }
        }
        finally
        {
            if (output != null) {appWritable.release();}
        }
    }
}
