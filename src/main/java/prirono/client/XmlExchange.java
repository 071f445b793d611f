/*
 * Every node carries an id attribute. Incoming nodes go to the session registered under that id,
 * and an unknown id with cmd "open" asks the session factory for a new hosted session. Locally
 * created sessions get ids made from a prefix and a shared counter. All sessions send through
 * sendNode to one sink, and unregisterSession removes them from the map.
 */
package prirono.client;

import prirono.Assert;
import prirono.Log;
import prirono.collections.util.HashMap;
import prirono.collections.util.MapCollection;
import prirono.syncexec2.CancellableOperation;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.AttributeParser;
import prirono.util.LongCounter;
import prirono.util.xml.AttributeSource;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlNodeBase;

/**
 * Runs several XML sessions over one node channel, keyed by their id attribute.
 */
public final class XmlExchange extends CancellableOperation implements ExchangeSessionFactory,NodeChannel,ProtocolConstants
{
 
  private final String prefix;
  
  /**
   * Static, so every exchange in the process draws its ids from the same sequence.
   */
  private static final LongCounter idCounter=new LongCounter(0);
  
  private SessionFactory sessionFactory;
  private NodeSink nodeSink;
  private final HashMap sessions = new HashMap();
  
  public XmlExchange(boolean isMine, SyncTSComponent component)
  {
    super(component);
    this.prefix=isMine?"m":"s";
  }
  
  /**
   * Shuts down all the hosted sessions.
   */
    public final void start2()
    {
      // The exchange must already be finished; otherwise the assertion fails before CloseAllTask
      // is scheduled.
      if (!isFinished())
        Assert.check(false, "prirono.client.xml.exchange.XmlSessionFactoryExchangeFromXmlExchange.java(XmlSessionFactoryExchangeFromXmlExchange.java:78)");
      component.scheduleFromAnyThread(new CloseAllTask(this));
    }

  private void registerSession(Session session,String id)
  {
    attachChild(session);
    sessions.put(id, session);
  }

  public final XmlSession createSession(String type, MapCollection userData)
  {
    // E.g. prefix "m" and counter value 5 give "m5".
    String id=(prefix+idCounter.increment());
    XmlConnect cs= new XmlConnect(this,type,id);
    registerSession(cs,id);
    return cs;
  }
  
  public final void setSessionFactory(SessionFactory sessionFactory)
  {
    this.sessionFactory = sessionFactory;
  }

  public final void setNodeSink(NodeSink nodeSink)
  {
    this.nodeSink=nodeSink;
  }

  public final void sendNode(XmlNode node)
  {
    if (shouldLog(true,node))
      Log.log(prefix + " send:\n" + node.toPrettyString(), 15,"xmlcon");
    nodeSink.accept(node);
  }

  public final void accept(XmlNode node)
  {
    if (shouldLog(false,node))
      Log.log(prefix + " received:\n" + node.toPrettyString(), 15,"xmlcon");

    String id=AttributeParser.getString((AttributeSource) node, "id", null);
    if (id==null)
    {
      // A node without an id cannot be routed, and it finishes the whole exchange, not just one
      // session.
      finish(ProblemFactory.protocolError("no id attribute"));
      return;
    }
    
    Session session1 = (Session)sessions.get(id);
    if (session1!=null)
    {
      session1.receive(node);
      return;
    }
    
    String cmd = node.resolveEntityOrDefault("cmd", null);
    
    if ("open".equals(cmd))
    {
      String type = node.resolveEntityOrDefault("type", null);
      if ((type!=null) && (sessionFactory!=null))
      {
        // The factory receives the open node under SessionFactory.nodeKey in its user data.
        HashMap q=new HashMap();
        q.put(SessionFactory.nodeKey,node);
        XmlSession s=sessionFactory.createSession(type, q);
        if (s!=null)
        {
          registerSession(new SessionImpl(this, id, s, node),id);
          return;
        }          
      }
      // A null type, a missing factory or a factory that returns null all end in an immediate
      // close carrying an unknowntype problem.
      XmlNode reply = new XmlNode("e").setAttribute("id", id + "").setAttribute("cmd", "close");
      Problem.writeTo(reply, ProblemFactory.unknownType(type));
      sendNode(reply);
      return;
    }

    // Non-open nodes for ids not in the map, such as those arriving after unregistration, are
    // dropped.
    Log.log("Recieved xml for unknown session " + id+"; ignores it.", 10,"xmlcon");
  }
    
  final void unregisterSession(String id)
  {
    Log.log(prefix + " unregisters session "+id, 15,"xmlcon");
    sessions.remove(id);
  }
  
  protected boolean shouldLog(boolean sending,XmlNodeBase node)
  {
    return false;
  }

  static HashMap getSessions(XmlExchange exchange)
  {
    return exchange.sessions;
  }
}
