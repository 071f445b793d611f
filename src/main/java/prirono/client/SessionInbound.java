/*
 * Outgoing sink for a hosted session: it stamps each node with the session id, modifying the node
 * in place, and sends it through the exchange. A close node from the hosted session is not sent;
 * it fails the session with an internal error instead.
 */
package prirono.client;

import prirono.util.xml.XmlNode;

public class SessionInbound implements NodeSink
{
  SessionInbound(SessionImpl session)
  {
    this.session=session;
  }
  
  final SessionImpl session;
  public void accept(XmlNode node)
  {
    if ("close".equals(node.resolveEntityOrDefault("cmd", null)))
    {
      SessionImpl.completeWith(session, ProblemFactory.internalError("User should not send a close node"));
      return;
    }
    node.setAttribute("id", SessionImpl.getSessionId(session) + "");
    XmlExchange s=SessionImpl.getExchange(session);
    s.sendNode(node);    
  }
}
