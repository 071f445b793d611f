/*
 * Base for a session whose outgoing nodes go to the sink given by setNodeSink and whose incoming
 * nodes go to the subclass's processNode. Once the operation is finished, both directions drop
 * nodes. A ContextException from processNode finishes the session with a protocol-error Problem
 * built from that exception.
 */
package prirono.client;

import prirono.syncexec2.CancellableOperation;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.ContextException;
import prirono.util.xml.XmlNode;

public abstract class AbstractXmlSession extends CancellableOperation implements XmlSession
{
  private NodeSink nodeSink;

  public AbstractXmlSession(SyncTSComponent component)
  {
    super(component);
  }
  
  public final void setNodeSink(NodeSink sink)
  {
    nodeSink=sink;
  }

  final protected void fail(ContextException e)
  {
    finish(ProblemFactory.protocolErrorCause(e));
  }
  
  final public void send(XmlNode node)
  {
    if (isFinished())
      return;
    nodeSink.accept(node);
  }

  final public void accept(XmlNode node)
  {
    if (isFinished())
      return;
    try
    {
     processNode(node);
    }
    catch (ContextException e)
    {
      fail(e);
      return;
    }
  }
  
  protected abstract void processNode(XmlNode node) throws ContextException; 


}
