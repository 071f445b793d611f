/*
 * Wraps one XML node as an address source whose only server rule is a ProtocolFlags built from
 * that node, the default port and the quiet and writable flags; getConfig returns the same node.
 */
package prirono;

import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlNodeBase;

public class XmlElementHolder implements AddressSource {
  final ProtocolFlags delegate;
  private final XmlNode node;

  XmlElementHolder(XmlNode node, HostPort2 defaultPort, boolean quiet, boolean writable) {
    this.node = node;
    delegate = new ProtocolFlags(node, defaultPort, quiet, writable);
  }

  public ProxyRule[] getServers() {
    // Builds a new one-element array on each call, all holding the same delegate.
    return new ProxyRule[] { delegate };
  }

  public XmlNode getNode() {
    return node;
  }

  public XmlNodeBase getConfig() {
    return getNode();
  }
}
