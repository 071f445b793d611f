package prirono.client;

import prirono.util.xml.XmlNode;

/**
 * Takes XML nodes from a channel.
 */
public interface NodeSink
{
  /**
   * Receives an XML node.
   */
  void accept(XmlNode node);
}
