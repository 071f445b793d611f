/*
 * Adapts a factory-made XmlSession to the exchange. Remote nodes arrive through receive and go to
 * the hosted session, and its outgoing nodes return to the exchange through a SessionInbound sink.
 * The close handshake uses two flags: closed is set when the remote close arrives, and closing
 * when SessionCloseTask has sent ours. Whichever of the two happens second removes the session
 * from the exchange map.
 */
package prirono.client;

import prirono.Log;
import prirono.syncexec2.CancellableOperation;
import prirono.syncexec2.CompletionResult;
import prirono.util.xml.XmlNode;

/**
 * Hosts a session created by a factory inside an exchange and forwards
 * nodes between the two.
 */
public final class SessionImpl extends CancellableOperation implements Session
{
  private boolean closed=false;
  private boolean closing=false;
  private XmlSession session;
  private final NodeSink nodeHandler=new SessionInbound(this);
  private XmlExchange exchange;
  private String sessionId;
  
  public void receive(XmlNode node)
  {
    // Nodes that arrive after the remote close are logged and dropped.
    if (closed)
    {
      Log.log("We received a packet from remote after a was closed", 10, "xmlcon");
      return;
    }
    
    String cmd = node.resolveEntityOrDefault("cmd", null);
    if ("close".equals(cmd))
    {
      // A close without a problem element completes with DEFAULT.
      Problem p = Problem.fromXml(node, false);
      if (p == null)
        p=ProblemFactory.DEFAULT;      
      finish(p);
      closed=true;
      if (closing)
        exchange.unregisterSession(sessionId);
      return;
    }

    if ("open".equals(cmd))
    {
      // The open node was consumed by the constructor, so a second one is a protocol error that
      // finishes this session.
      finish(ProblemFactory.protocolError("Remote send a second open packet"));
      return;
    }

    // Forward the node to the hosted session
    this.session.accept(node);
  }
  
  
  public SessionImpl(XmlExchange exchange, String id, XmlSession session, XmlNode open)
  {
    super(exchange.getComponent());
    this.session=session;
    // The sink must be set before the open node is passed in, because the hosted session may reply
    // while handling it.
    session.setNodeSink(nodeHandler);
    this.sessionId=id;
    this.exchange=exchange;
    attachWaitingChild(session);
    addCompletionRunnable(new SessionCloseTask(this, id, exchange));
    session.accept(open);
  }

  public void shutdown()
  {
  }

  static boolean completeWith(SessionImpl session,CompletionResult result)
  {
    return session.finish(result);
  }

  static String getSessionId(SessionImpl session)
  {
    return session.sessionId;
  }

  static XmlExchange getExchange(SessionImpl session)
  {
    return session.exchange;
  }

  static void setClosing(SessionImpl session,boolean b)
  {
    session.closing=b;
  }

  static boolean isClosed(SessionImpl session)
  {
    return session.closed;
  }
}
