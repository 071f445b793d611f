/*
 * Completion step of a SessionImpl. It sends a close node with the session's Problem and marks the
 * session as closing. If the remote close has already arrived it unregisters the session;
 * otherwise SessionImpl.receive does so when that close comes.
 */
package prirono.client;

import prirono.util.xml.XmlNode;

/**
 * Sends a close message with the problem info when the session closes.
 */

public class SessionCloseTask implements Runnable
{
  SessionCloseTask(SessionImpl session, String id, XmlExchange exchange)
  {
    this.session = session;
    this.sessionId = id;
    this.exchange= exchange;
  }

  final SessionImpl session;
  private final String sessionId;
  private final XmlExchange exchange;

  public void run()
  {
    XmlNode close = new XmlNode("e").setAttribute("id", sessionId + "").setAttribute("cmd", "close");
    // Falls back to a generic failure problem only while the exchange itself is still running.
    Problem.writeTo(close, Problem.fromComponent(session,!exchange.isFinished()));
    exchange.sendNode(close);
    SessionImpl.setClosing(session,true);
    if (SessionImpl.isClosed(session))
    {
      exchange.unregisterSession(sessionId);      
    }
  }
}
