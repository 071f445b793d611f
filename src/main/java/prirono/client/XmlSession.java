/*
 * Contract for factory-made sessions: they accept incoming nodes and send through a sink set on
 * them.
 */
package prirono.client;

import prirono.syncexec2.Startable;
import prirono.util.xml.XmlNode;

public interface XmlSession extends Startable, NodeChannel,ProtocolConstants
{
  void accept(XmlNode node);
  void setNodeSink(NodeSink sink);
}
