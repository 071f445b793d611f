/*
 * Completion step for a connection session. It runs only when XmlConnect.isOpened holds, and then
 * sends an "e" node with cmd "close" and the session id. The Problem is fetched with fallback on,
 * so one always exists, but writeTo still leaves out ProblemFactory.DEFAULT.
 */
package prirono.client;

import prirono.util.xml.XmlNode;

/**
 * Sends a close message with the problem info if the session was opened.
 */

public class ClosePendingTask implements Runnable
{
  ClosePendingTask(XmlConnect session, String id, XmlExchange exchange)
  {
    this.session = session;
    this.sessionId = id;
    this.exchange= exchange;
  }

  final XmlConnect session;
  private final String sessionId;
  private final XmlExchange exchange;

  public void run()
  {
    if (XmlConnect.isOpened(session))
    {
      XmlNode node=new XmlNode("e").setAttribute("id", sessionId + "").setAttribute("cmd", "close");
      Problem.writeTo(node, Problem.fromComponent(session,true));
      exchange.sendNode(node);
    }
  }
}
