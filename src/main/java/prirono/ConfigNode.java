/*
 * Represents one configuration node as a single-entry address set whose equality, XML form and
 * descriptor come from a map of properties keyed by NodeMatcher. Nodes form a tree through
 * getParent and getChildNodes. Transport and connection-method queries go up to the root and
 * combine its children's answers. getBaseNode climbs to the root and then follows first children.
 * Flag bits on each key decide its role: bit 1 keeps it out of equals, bit 64 keeps it out of
 * buildXml, and bits 8, 16 and 32 steer isCompatibleWith.
 */
package prirono;

import prirono.collections.util.HashMap;
import prirono.collections.util.IMapIterator;
import prirono.collections.util.MapCollection;
import prirono.collections.util.MapWriter;
import prirono.collections.util.Ordering;
import prirono.util.CharArrayBuilder;
import prirono.util.Described;
import prirono.util.FileRef;
import prirono.util.TextAppender;
import prirono.util.TextReason;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlSerializable;

public abstract class ConfigNode extends AddressSet implements XmlSerializable,
                                                  Described {

  public static final Ordering DEFAULT_ORDER = new PriorityComparator();

  public final MapCollection properties;

  protected ConfigNode(MapCollection ttc) {
    // A null map becomes MapCollection.EMPTY, so later loops can iterate properties without null
    // checks.
    properties = (ttc == null) ? MapCollection.EMPTY : ttc;
  }

  public abstract ConfigNode getParent();

  /**
   * Leaf nodes return null here. getBaseNode treats null and an empty array alike, while
   * getConnectionMethod asserts when a root has null children.
   */
  public ConfigNode[] getChildNodes() {
    return null;
  }

  public boolean hasTransport() {
    ConfigNode parent = getParent();
    if (parent != null)
      return parent.hasTransport();

    ConfigNode[] children = getChildNodes();
    if (children == null)
      return false;
    for (int i = 0; i < children.length; i++) {
      if (children[i].hasTransport())
        return true;
    }

    return false;
  }

  public int getConnectionMethod() {
    ConfigNode parent = getParent();
    if (parent != null)
      return parent.getConnectionMethod();

    ConfigNode[] children = getChildNodes();
    if (children == null)
      Assert.check(false, "getUnderlyingConnectionMethod: " + this.getClass());
    // The children's method bits are ORed together, so children reporting 1 and 4 give 5; an empty
    // child array gives 0.
    int result = 0;
    for (int i = 0; i < children.length; i++)
      result |= children[i].getConnectionMethod();
    return result;
  }

  public final ConfigNode getBaseNode() {
    ConfigNode home = this;
    ConfigNode parent;
    do {
      parent = home.getParent();
      if (parent == null)
        break;
      home = parent;
    } while (true);
    ConfigNode[] children = home.getChildNodes();
    if (children == null || children.length == 0)
      return home;
    return children[0].getBaseNode();
  }

  public HostPort2 getLeafType() {
    ConfigNode baseNode = getBaseNode();
    // A node that is its own base node ends the chain and answers the wildcard; any other node
    // asks its base node.
    if (baseNode == this)
      return HostPort2.anyAddress;
    return baseNode.getLeafType();
  }

  public final Address getIdentity() {
    return getLeafType().getAddress();
  }

  public abstract int getKind();

  /**
   * The cost of the node; DEFAULT_ORDER puts lower values first.
   */
  public abstract int getPriority();

  @Override
  public final boolean equals(Object o) {
    if (this == o)
      return true;
    if (!isValidValue(o))
      return false;
    ConfigNode thisClient = (ConfigNode) o;

    // Properties whose key has flag bit 1 are ignored on both sides. Every other property of this
    // node must have an equal value in o.
    for (IMapIterator it = properties.mapIterator(); it.hasNext();) {
      NodeMatcher p = (NodeMatcher) it.next();
      if ((p.flags & 1) == 0 && !it.value()
                                           .equals(thisClient.getProperty(p)))
        return false;
    }
    // This second pass catches keys that only o has; the first pass already compared values for
    // the keys both nodes share.
    for (IMapIterator it = thisClient.properties.mapIterator(); it
        .hasNext();) {
      NodeMatcher p = (NodeMatcher) it.next();
      if ((p.flags & 1) == 0 && !properties.containsKey(p))
        return false;
    }
    return true;
  }

  protected abstract boolean isValidValue(Object o);

  @Override
  public abstract int hashCode();

  public abstract ConfigNode withParameter(TransformContext ctx);

  @Override
  public final XmlNode toXmlNode() {
    if (properties.containsKey(NodeMatcher.SERVERID))
      return super.toXmlNode();
    return buildXml();
  }

  public final XmlNode buildXml() {
    @SuppressWarnings("unchecked")
    HashMap tta = new HashMap();
    for (IMapIterator it = properties.mapIterator(); it.hasNext();) {
      NodeMatcher a = (NodeMatcher) it
                                   .next();
      if ((a.flags & 64) != 0)
        continue;
      tta.put(a.name, a.asString(it.value()));
    }

    return fromMap(tta);
  }

  protected abstract XmlNode fromMap(@SuppressWarnings("rawtypes") HashMap map);

  public void writeXml(ConfigNode parent, XmlNode root) {
    root.addChild(buildXml());
  }

  protected final void copyFlagged(MapWriter publish) {
    for (IMapIterator it = properties.mapIterator(); it.hasNext();) {
      NodeMatcher a = (NodeMatcher) it
                                   .next();
      if ((a.flags & 32) != 0)
        publish.put(a.name, a.asString(it.value()));
    }
  }

  public final boolean isCompatibleWith(ConfigNode other) {
    // On this side, a bit-32 key makes the nodes incompatible. A bit-8 key must have an equal
    // value in other, and keys without bit 8 are skipped.
    for (IMapIterator it = properties.mapIterator(); it.hasNext();) {
      NodeMatcher a = (NodeMatcher) it
                                   .next();
      if ((a.flags & 32) != 0)
        return false;
      if ((a.flags & 8) == 0)
        continue;
      if (!it.value()
          .equals(other.getProperty(a)))
        return false;
    }
    // On the other side, a bit-16 key rejects. Each bit-8 key must also exist here, and its value
    // was already compared in the first loop.
    for (IMapIterator it = other.properties.mapIterator(); it
        .hasNext();) {
      NodeMatcher a = (NodeMatcher) it
                                   .next();
      if ((a.flags & 16) != 0)
        return false;
      if ((a.flags & 8) == 0)
        continue;
      if (!properties.containsKey(a))
        return false;
    }

    return true;
  }

  public final Object getProperty(NodeMatcher key) {
    return properties.get(key);
  }

  public final String getServerId() {
    return (String) properties.get(NodeMatcher.SERVERID);
  }

  public final String getIdOrDefault() {
    String id = (String) properties.get(NodeMatcher.SERVERID);
    if (id != null)
      return id;
    return String.valueOf(getIdentity());
  }

  @Override
  public final ConnectionList getType() {
    return new SingleItemSource(this);
  }

  @Override
  public final String toString() {
    return appendTo(new CharArrayBuilder()).toString();
  }

  public final String toDisplayString() {
    return toString();
  }

  /**
   * Renders the node, then adds '/' and the server id when one is set, so a node with server id
   * 'a' ends in '/a'.
   */
  public final TextAppender appendTo(TextAppender aa) {
    renderTo(aa);
    String sid = getServerId();
    if (sid != null)
      aa
        .appendChar('/')
        .appendText(sid);
    return aa;
  }

  public final FileRef getDescriptor() {
    Described sd = (Described) getProperty(NodeMatcher.LOCATION);
    if (sd != null)
      return sd.getDescriptor();
    Object id = getProperty(NodeMatcher.SERVERID);
    if (id == null)
      id = getClass();
    return new TextReason(id.toString());
  }

  public final String getName() {
    Object id = getProperty(NodeMatcher.SERVERID);
    Described sd = (Described) getProperty(NodeMatcher.LOCATION);
    // With a server id, the result is the id followed by 'at' and the location's name, or by 'as'
    // and toString. Without one, it is the location's name or 'Anonymous' and toString.
    if (id != null) {
      String ids = id.toString();
      if (sd != null)
        return ids + " at " + sd.getName();
      return ids + " as " + this;
    }
    if (sd != null)
      return sd.getName();
    return "Anonymous " + this;
  }

  @Override
  public final AddressSet transformEach(AddressTransformer rr) {
    AddressSet x = rr.transform(this);
    if (x != null)
      return x;
    return AddressSet.EMPTY;
  }

  @Override
  public final ConfigNode[] getEntries() {
    return new ConfigNode[]{this};
  }

  @Override
  public final int count() {
    return 1;
  }

  @Override
  public final void setEntries(ConfigNode[] entries) {
    // Writes this node into the first slot, matching count() of 1; the caller's array needs at
    // least one element.
    entries[0] = this;
  }

}
