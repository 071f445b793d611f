/*
 * Runnable that removes the given session id from the exchange's session map when it runs.
 */
package prirono.client;

public class UnregisterTask implements Runnable
{
  UnregisterTask(XmlConnect session, XmlExchange exchange, String sessionId)
  {
    this.session=session;
    this.exchange = exchange;
    this.sessionId = sessionId;
  }

  final XmlConnect session;
  private final XmlExchange exchange;
  private final String sessionId;

  public void run()
  {
    exchange.unregisterSession(sessionId);
  }
}
