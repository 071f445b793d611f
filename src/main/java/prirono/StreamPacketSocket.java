/*
 * Frames packets onto a byte stream with a PacketDelimiter and reads them back. On the write side,
 * one buffer is in flight in writeBuffer, which is also writeSlice when more packets can be
 * appended to it. One packet waits in pendingBuffer/pendingSlice and the rest sit in queue2;
 * release drains them in order whenever the stream is writable. On the read side, cancel runs the
 * delimiter over incoming bytes while a listener exists, and handlers given to setHandler wait
 * until both write stages are empty.
 */
package prirono;

import prirono.collections.util.CircularArrayList;
import prirono.syncexec2.OperationAttemptSequential;
import prirono.util.ContextException;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * Packet socket that carries delimited packets over a stream connection.
 */
public final class StreamPacketSocket extends AbstractPacketSocket
    implements ErrorSink, Cancellable, StreamLink
  {
  /**
   * The delimiter or wrapper object used for this stream
   */
  final PacketDelimiter packetFormat;
  final ConnectionContext2 stream;
  public int maxChunk;
  private DataReader pendingBuffer;
  private OctoBuffer pendingSlice;
  private DataReader writeBuffer;
  private OctoBuffer writeSlice;
  /**
   * Number of packets contained in writeBuffer.
   */
  private int writeCount;
  /**
   * Entries are either a slice followed, only when that slice is null, by its message, or a single
   * copied OctoBuffer. advanceQueue reads them back in the same form.
   */
  private final CircularArrayList queue2;
  /** Handlers waiting for the writes to drain, in the order they were set. */
  private final CircularArrayList writeWaiters = new CircularArrayList();
  private final BufferPool pool;


  public StreamPacketSocket(final PacketDelimiter packetFormat, final ConnectionContext2 rawPacketStream,
      final AbstractPacketFactory firstAddress, final AbstractPacketFactory secondAddress)
    {
    super(rawPacketStream.getExecutor(), firstAddress, secondAddress);
    pool = BufferPool.fromComponent(executor);
    queue2 = new CircularArrayList();
    stream = rawPacketStream;
    this.packetFormat = packetFormat;
    maxChunk = stream.maxWriteSize();
    // Largest payload per packet: the stream's write size capped at half of packetFormat.minSize,
    // less the header size. For example, a write size of 65536 with minSize 32768 and maxSize 4
    // gives 16384 - 4 = 16380.
    if (maxChunk > packetFormat.minSize / 2)
      maxChunk = packetFormat.minSize / 2;
    maxChunk -= packetFormat.maxSize;
    addChild((prirono.syncexec2.SyncTask) stream);
    rawPacketStream.attach(executor);
    }


  public final Object configure(final int operation, final Object argument)
    {
    return stream.invoke(operation, argument);
    }


  public final int getMaxChunk()
    {
    return maxChunk;
    }


  public int headerLength()
    {
    return packetFormat.maxSize;
    }


  public void cancel()
    {
    if (stream.isClosed())
      return;
    // Both the predicted and the accumulated packet size are limited to 1 MiB (1 << 20 bytes) plus
    // the header size.
    final int maxPacketSize = packetFormat.maxSize + (1 << 20);
    try
      {
      for (;;)
        {
        // Complete packets are delivered first; once no listener is left, reading pauses and the
        // unread bytes stay buffered.
        packetFormat.process(this);
        if (!hasListener())
          {
          stream.pauseReading(this);
          return;
          }
        else if (packetFormat.pending > maxPacketSize)
          throw new ContextException("Predicted " + packetFormat.pending + "-byte packet is too large");
        else if (packetFormat.pendingCount() > maxPacketSize)
          throw new ContextException("Accumulated " + packetFormat.pendingCount() + "-byte packet is too large");

        // A positive read loops to parse again, and zero leaves the loop to wait for more data. A
        // negative read is end of stream and fails the socket with 40103.
        final int length = stream.read(packetFormat.ensureBuffer(), packetFormat.getWindow());
        if (stream.isClosed())
          return;
        else if (length > 0)
          continue;
        if (length < 0)
          {
          Log.log("Read FIN on packet base " + stream, 15, "socksys");
          failWith(40103, "Got EOF from peer");
          }
        break;
        }
      }
    catch (final ShapeException s1)
      {
      Log.log((this + " shuts down because remote said: " + s1.getMessage()), 10, "socksys");
      // A ShapeException ends the socket with status 40024, while a ContextException goes to
      // shutdownWithError, which tries to send the error text.
      failWithStatus(40024);
      }
    catch (final ContextException h1)
      {
      Log.log(h1, this + " shuts down due to parsing problem with input", 15, "socksys");
      shutdownWithError(h1.getMessage());
      }
    }

  @Override
  protected final void updateReadInterest()
    {
    if (hasListener())
      stream.resumeReading(this);
    else
      stream.pauseReading(this);
    }


  /**
   * Returns true when the socket keeps a reference to message, and false when it has finished with
   * it or has copied it.
   */
  public boolean send(final DataReader message, final boolean mayDestroy, final OctoBuffer slice)
    {
    if (stream.isClosed())
      {
      return false;
      }
    if (slice != null && slice != message)
      Assert.check(false, "prirono.socket3.packet.fromstream.StreampacketSocket.java(StreampacketSocket.java:134)");
    if (pendingBuffer == null)
      {
      if (writePacket(message, mayDestroy, slice))
        {
        return (message == writeBuffer);
        }
      // A packet that cannot be taken now is held as pending, which requires that the caller lets
      // it be kept (mayDestroy).
      Assert.check(mayDestroy, "prirono.socket3.packet.fromstream.StreampacketSocket.java(StreampacketSocket.java:140)");
      pendingBuffer = message;
      pendingSlice = slice;
      return true;
      }
    // Behind a pending packet, a message that may not be kept is copied into a new buffer, with 4
    // bytes reserved ahead of the data, and queued as one entry.
    if (!mayDestroy)
      {
      final OctoBuffer s;
      s = new OctoBuffer(message.remaining() + 4);
      s.reserveWrite(4);
      s.skip(4);
      s.readTo(message);
      queue2.add(s);
      return false;
      }
    // Otherwise the slice is queued, and when it is null the message follows as a second entry.
    queue2.addLast(slice);
    if (slice == null)
      queue2.addLast(message);
    return true;
    }


  /**
   * Returns true when the packet was written or taken into the write buffer, and false when it
   * must wait.
   */
  private boolean writePacket(final DataReader message, final boolean mayAdapt, final OctoBuffer slice)
    {
    OctoBuffer head;
    try
      {
      if (writeBuffer == null)
        {
        if (slice != null)
          {
          head = packetFormat.wrap(slice);
          stream.write(head);
          }
        else
          {
          head = pool.allocate(200);
          // Messages under 100 bytes, or ones canWrap refuses for head, are framed into a pooled
          // 200-byte buffer. Larger ones have the header written first, and then, if the header
          // went out in full, the body is written straight from message.
          if (message.remaining() < 100 || !packetFormat.canWrap(head, message.remaining()))
            {
            packetFormat.wrapTo(head, message);
            stream.write(head);
            }
          else
            {
            stream.write(head);
            if (head.isDrained())
              {
              pool.release(head);
              stream.write(message);
              if (message.isDrained())
                {
                return true;
                }
              // The unsent body stays in the caller's buffer only when mayAdapt allows it.
              // writeSlice then stays null, so nothing can be appended until ensureWriteBuffer
              // copies it.
              if (mayAdapt)
                {
                writeBuffer = message;
                writeCount = 1;
                stream.resumeWriting(this);
                return true;
                }
              head = message.copy(0);
              }
            else
              head.readTo(message);
            }
          }
        if (head.isDrained())
          {
          return true;
          }
        else if (head == message && !mayAdapt)
          {
          // Unsent bytes must not stay in a caller's buffer that may not be kept, so they are
          // copied.
          head = head.copy(0);
          }
        writeSlice = head;
        writeBuffer = head;
        writeCount = 1;
        stream.resumeWriting(this);
        return true;
        }
      // While a write is in progress, a packet that may not be kept is appended to writeSlice,
      // with writeBuffer copied first if needed.
      if (!mayAdapt)
        {
        ensureWriteBuffer(message.remaining() + packetFormat.maxSize);
        packetFormat.wrapTo(writeSlice, message);
        ++writeCount;
        return true;
        }
      // A keepable packet is appended only while writeSlice holds less than the stream's
      // maxWriteSize. Otherwise, or when writeBuffer is the caller's own message, false is
      // returned and the caller queues it.
      if (writeSlice != null)
        {
        if (writeSlice.remaining() >= stream.maxWriteSize())
          return false;
        packetFormat.wrapTo(writeSlice, message);
        ++writeCount;
        return true;
        }
      }
    catch (final OverlongPackageException o1)
      {
      // An overlong packet shuts the socket down and is reported as taken, so it is not queued.
      shutdownWithError("We have a too long packet to write");
      return true;
      }
    return false;
    }


  private void ensureWriteBuffer(final int packetSize)
    {
    // Gives writeSlice an appendable buffer: either copy(packetSize) of the caller's buffer held
    // in writeBuffer, or a new buffer of that size.
    if (writeSlice == null)
      if (writeBuffer != null)
        writeBuffer = writeSlice = writeBuffer.copy(packetSize);
      else
        writeBuffer = writeSlice = new OctoBuffer(packetSize);
    }


  /**
   * Runs when the stream can take data. It writes, refills from the pending packet and the queue
   * while writePacket accepts them, and runs waiting handlers once everything is drained. It
   * repeats while writeBuffer is non-null, then drops write interest. A write of zero bytes or
   * less returns with write interest kept.
   */
  public void release()
    {
    if (stream.isClosed())
      return;
    for (;;)
      {
      if (writeBuffer == null || writeBuffer.isDrained())
        Assert.check(false, "prirono.socket3.packet.fromstream.StreampacketSocket.java(StreampacketSocket.java:251)");
      final int length = stream.write(writeBuffer);
      if (length <= 0 || stream.isClosed())
        return;
      if (writeBuffer.isDrained())
        {
        writeSlice = null;
        writeBuffer = null;
        writeCount = 0;
        }
      while (pendingBuffer != null)
        {
        if (!writePacket(pendingBuffer, true, pendingSlice))
          return;
        else if (stream.isClosed())
          return;
        // Each pending packet that is accepted is replaced by the next queue entry.
        advanceQueue();
        }
      onWriteDone();
      if (!(writeBuffer != null))
        break;
      }
    stream.pauseWriting(this);
    }


  private void advanceQueue()
    {
    // An empty queue clears the pending fields. A null slice entry means the next entry is the
    // message; otherwise the slice serves as both.
    if (queue2.isEmpty())
      {
      pendingSlice = null;
      pendingBuffer = null;
      }
    else if ((pendingSlice = (OctoBuffer) queue2.removeFirst()) == null)
      {
      if ((pendingBuffer = (DataReader) queue2.removeFirst()) == null)
        Assert.check(false, "prirono.socket3.packet.fromstream.StreampacketSocket.java(StreampacketSocket.java:285)");
      }
    else
      pendingBuffer = pendingSlice;
    }


  public boolean isIdle()
    {
    return (writeBuffer == null);
    }


  /**
   * Runs the handler once the socket takes packets again: at once while nothing waits to be
   * written, otherwise when the writes have drained.
   */
  @Override
  public void setHandler(final Runnable handler)
    {
    if (writeBuffer == null && pendingBuffer == null)
      super.setHandler(handler);
    else
      writeWaiters.add(handler);
    }


  /**
   * A write round is over: once nothing is left to write, the handlers that waited for it run.
   */
  private void onWriteDone()
    {
    if (writeBuffer != null || pendingBuffer != null)
      return;
    while (!writeWaiters.isEmpty())
      super.setHandler((Runnable) writeWaiters.removeFirst());
    }


  public int getPendingCount()
    {
    if (writeBuffer == null)
      return 0;
    // Packets in the current write buffer plus queue2 entries; the count is 0 while nothing is
    // being written.
    return writeCount + queue2.size();
    }


  public final void shutdownWithError(final String errorText)
    {
    Log.log(this + " shuts down with a local protocol error: " + errorText, 10, "socksys");
    // The pending packet and every queued one are dropped and counted; a pending packet with two
    // queued slices behind it logs 3.
    if (pendingBuffer != null)
      {
      int count = 0;
      do
        {
        ++count;
        advanceQueue();
        }
      while (pendingBuffer != null);
      Log.log("Quashed " + count + " unsent packets because of protocol error", 15, "socksys");
      }
    ensureWriteBuffer(errorText.length() + 8);
    // If packetFormat.canHandle accepts writeSlice and the text, the stream is removed from this
    // socket's children and an OperationAttemptSequential with setTimeout(5000) sends writeSlice.
    // The socket then fails with 40104 in either case.
    if (packetFormat.canHandle(writeSlice, errorText))
      {
      final OperationAttemptSequential attempt;
      removeChild((prirono.syncexec2.SyncTask) stream);
      attempt = new OperationAttemptSequential(stream, writeSlice, true);
      attempt.setTimeout(5000);
      attempt.start();
      }
    failWith(40104, errorText);
    }


  @Override
  public String toString()
    {
    return "Streampackets on " + stream;
    }
  }
