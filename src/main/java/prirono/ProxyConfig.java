package prirono;

import prirono.util.ContextException;
import prirono.util.xml.XmlConvertible;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlNodeBase;

/**
 * Describes how to route a connection through a (possibly empty) series of proxy servers to reach a destination.
 */
public abstract class ProxyConfig implements XmlConvertible {
    /**
     * Loads the proxy configuration found in the given node.
     */
    public static final ProxyConfig parse(XmlNodeBase node) throws ContextException {
        // Names are compared by reference, which holds only if getName3 returns interned strings.
        if (node.getName3() == "noProxy")
            return new NoProxyRule(node);
        else if (node.getName3() == "proxyConfig")
            return new ProxyResult(node);
        else
            throw new ContextException(node, "Cannot parse the node <" + node.getName3() + " ...> as a proxy configuration.");
    }

    /**
     * Returns a route to the given node using this proxy config, or null if there is none.
     */
    public abstract ConnectOptions resolve(ConfigNode node);

    public abstract XmlNode toXmlNode();

    public abstract boolean isEnabled();

    @Override
    public abstract String toString();

    @Override
    public final boolean equals(Object o) {
        // Two configurations are equal when their XML forms sort as equal, whatever their
        // subclasses.
        if (!(o instanceof ProxyConfig)) return false;

        ProxyConfig that = (ProxyConfig) o;
        return XmlNode.nodeOrder.compare(this.toXmlNode(), that.toXmlNode()) == 0;
    }

    @Override
    public abstract int hashCode();

    public abstract int getPriority();

    public abstract boolean isDirect();

    /**
     * @return A route through the hops of the given node, or null if none of them can be reached
     */
    final ConnectOptions resolveRoute(ConfigNode node) {
        // A node without hops is reachable only when its type is 1024, and then directly.
        ConfigNode[] hops = node.getChildNodes();
        if (hops == null) {
            if (node.getKind() == 1024)
                return ConnectOptions.DIRECT;
            else {
                Log.log("Don't know how to connect to " + node, 12, "pe.PxRslt");
                return null;
            }
        }
        // Hops that cannot be reached stay null in the route list; only the case where all are
        // null gives no route.
        ConnectOptions[] routes = new ConnectOptions[hops.length];
        boolean empty = true;
        boolean direct = true;
        for (int i = 0; i < hops.length; i++) {
            ConnectOptions route = routes[i] = this.resolve(hops[i]);
            if (route != null) empty = false;
            // A null route also clears direct, so mixed results fall back to a full route list.
            if (route != ConnectOptions.DIRECT) direct = false;
        }
        if (empty) return null;
        if (direct) return ConnectOptions.DIRECT;
        return new ConnectOptions(routes);
    }

    /**
     * @return hash code derived from the XML node of this configuration.
     */
    protected final int hashOfNode() {
        // Constant XOR keeps subclass hashes consistent with equals, which also compares XML
        // nodes.
        return this.toXmlNode().hashCode() ^ 0x1e739bbb;
    }
}
