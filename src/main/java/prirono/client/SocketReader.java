/*
 * Reader callback that SocketSession.onStart registers on the socket. cancel reads the available
 * bytes into the session's read buffer, splits them into zero-terminated strings, parses each as
 * XML and passes each node to the session's node sink. End of stream, or text that fails to parse,
 * closes the session with an error code.
 */
package prirono.client;

import prirono.Cancellable;
import prirono.Log;
import prirono.util.ContextException;
import prirono.util.EndOfBufferException;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlParser;

public class SocketReader implements Cancellable
{
  SocketReader(SocketSession socketSession)
  {
   this.socketSession= socketSession;
  }

  final SocketSession socketSession;
  
  public void cancel()
  {
    int was = socketSession.socket.readInto(SocketSession.getReadBuffer(socketSession));
    // -1 means end of stream; 0 means nothing was read, and the parse loop is skipped.
    if (was == -1)
    {
      Log.log("Got eof when reading from socket", 15, SocketSession.getTag(socketSession));
      SocketSession.closeWithCode(socketSession,40103);
      return;
    }
    if (was==0)
      return;
           
    while (!SocketSession.getReadBuffer(socketSession).isEmpty3())
    {
      try
      {
        String s;
        s = SocketSession.getReadBuffer(socketSession).readZeroTerminatedString();
        XmlNode node;
        try
        {
          node = XmlParser.parseString(s);
        }
        catch (ContextException e)
        {
          Log.log("When parsing " + s + " from socket: " + e, 15, SocketSession.getTag(socketSession));
          SocketSession.closeWithCode(socketSession,40029);
          return;
        }
        if (socketSession.shouldLogNode(s,node))
          Log.log("We received on socket:\n" + s, 15, SocketSession.getTag(socketSession));
        SocketSession.getNodeSink(socketSession).accept(node);
      }
      catch (EndOfBufferException e)
      {
        // EndOfBufferException means the last string has no terminator yet. More than 1024*1024 =
        // 1048576 buffered bytes counts as an oversized document and closes the session; otherwise
        // the bytes wait for the next read.
        if (SocketSession.getReadBuffer(socketSession).digestLength() > 1024 * 1024)
        {
          Log.log("Xml document too large: " + SocketSession.getReadBuffer(socketSession).digestLength(), 10, SocketSession.getTag(socketSession));
          SocketSession.closeWithCode(socketSession,40029);
          return;
        }
        // Incomplete document; wait for more data.
        break;
      }
    }
  }
}
