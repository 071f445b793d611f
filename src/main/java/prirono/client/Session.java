/*
 * Exchange-side session contract: receive takes incoming nodes, shutdown stops it.
 */
package prirono.client;

import prirono.syncexec2.Startable;
import prirono.util.xml.XmlNode;

public interface Session extends ProtocolConstants,Startable
{
  void receive(XmlNode node);
  void shutdown();
}
