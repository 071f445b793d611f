package prirono.client;

/**
 *  Calls shutdown on all the sessions of the exchange.
 */
public class CloseAllTask implements Runnable
{
  CloseAllTask(XmlExchange exchange)
  {
    this.exchange = exchange;
  }

  final XmlExchange exchange;

  /**
   * Iterates the live map, so a shutdown that unregisters a session while this loop runs could
   * disturb the iteration.
   */
  public void run()
  {
    for (Object val : XmlExchange.getSessions(exchange).values())
    {
      ((Session) val).shutdown();
    }
  }
}
