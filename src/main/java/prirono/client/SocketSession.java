/*
 * A node channel over a socket connection. Outgoing nodes are formatted as indented XML text,
 * written zero-terminated into a write buffer and pushed out by a sequential writer. Incoming data
 * is handled by SocketReader, which fills the read buffer and hands parsed nodes to the node sink.
 * The writer and write buffer exist only after onStart, so accept ignores nodes before start and
 * after shutdown.
 */
package prirono.client;

import prirono.Cancellable;
import prirono.ConnectionContext2;
import prirono.Log;
import prirono.syncexec2.CancellableOperation;
import prirono.syncexec2.OperationAttemptSequential;
import prirono.syncexec2.Reasons;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.BinaryData;
import prirono.util.ByteStream;
import prirono.util.OctoBuffer;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlNodeBase;

/**
 * Base class for a session that sends and receives XML nodes over a socket.
 */
public class SocketSession extends CancellableOperation implements NodeChannel
{
  private NodeSink nodeSink;
  private final OctoBuffer readBuffer = new OctoBuffer();
  private OctoBuffer writeBuffer;
  private final Cancellable reader = new SocketReader(this);
  public final ConnectionContext2 socket;
  private OperationAttemptSequential writer;
  private String tag;

  /**
   * Hook for subclasses; it returns false, so by default no traffic is logged.
   */
  public boolean shouldLogNode(String msg,XmlNodeBase node)
  {
    return false;
  }

  public final void accept(XmlNode in)
  {
    if (!isStarted() || isShutdown())
      return;
    
    String s = in.formatIndented(2);
    
    if (shouldLogNode(s, in))
      Log.log("We send on socket:\n" + in, 15, tag);
    writeBuffer.writeZeroTerminatedString(s);
    writer.retryIfNeeded();
    // A backlog of more than 10*1024*1024 = 10485760 bytes shuts the session down with code 40029.
    if (writeBuffer.digestLength() > 1024 * 1024 * 10)
    {
      Log.log("There are " + writeBuffer.digestLength() + " bytes in the buffer, we shutdown as the other end is most likely not reading data", 138, tag);
      closeWithCode(40029);
    }
  }

  public SocketSession(SyncTSComponent component,BinaryData current, ConnectionContext2 socket,String tag)
  {
    super(component);
    this.socket = socket;
    this.tag = tag;
    // Bytes read before this session existed go into the read buffer first, ahead of any later
    // socket data.
    if (current != null)
      readBuffer.writeFrom((ByteStream) current);
    attachWaitingChild(socket);
  }

  @Override
  protected final void onShutdownEnd()
  {
    // writer is null if the session never started; otherwise the data still buffered is
    // transferred during shutdown.
    if (writer != null)
      writer.transferData();
  }
  
  @Override
  protected final void onStart()
  {
    writeBuffer = new OctoBuffer();
    writer = new OperationAttemptSequential(socket, writeBuffer);
    writer.setAllowed(false);
    attachWaitingChild(writer);
    socket.setReader(reader);
    writer.start();
  }
  
  public final void setNodeSink(NodeSink nodeSink)
  {
    this.nodeSink=nodeSink;
  }

  static OctoBuffer getReadBuffer(SocketSession socketSession)
  {
    return socketSession.readBuffer;
  }

  static String getTag(SocketSession socketSession)
  {
    return socketSession.tag;
  }

  private boolean closeWithCode(int errno)
  {
    return shutdown(errno, Reasons.reasonFor(errno));
  }

  static boolean closeWithCode(SocketSession socketSession,int errno)
  {
    return socketSession.closeWithCode(errno);
  }

  static NodeSink getNodeSink(SocketSession socketSession)
  {
    return socketSession.nodeSink;
  }
}
