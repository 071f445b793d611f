/*
 * Proxy rule that answers DIRECT for endpoints it keeps off the proxy and null for the rest. Its
 * map from pnet names to addresses comes either from a context's source addresses or from the pnet
 * children of a noProxy XML element, and toXmlNode writes it back in the same shape. The udp mode
 * decides whether UDP endpoints go direct, and a mode of 2 raises the priority.
 */
package prirono;

import prirono.collections.util.HashMap;
import prirono.collections.util.IIterator;
import prirono.collections.util.IMapIterator;
import prirono.util.AttributeParser;
import prirono.util.ContextException;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlNodeBase;

public final class NoProxyRule extends ProxyConfig {
    private final int udpMode;
    private final HashMap excludedHosts;
    private final int hashCodeValue;
    private final Context parentRule;
 
    public NoProxyRule(int udpMode, Context parentRule) {
        this.udpMode = udpMode;
        this.excludedHosts = parentRule.config.srcAddresses;
        this.hashCodeValue = hashOfNode();
        this.parentRule = parentRule;
    }

    NoProxyRule(XmlNodeBase x) throws ContextException {
        x.checkName("noProxy");
        this.udpMode = AttributeParser.requireInt(x, "udp");
        this.excludedHosts = new HashMap();
        
        for (IIterator i = x.getChildrenNamed("pnet").elements(); i.hasNext(); ) {
            XmlNodeBase e = (XmlNodeBase) i.next();
            this.excludedHosts.put(e.resolveEntity("name"),
                                   AttributeParser.requireAddress(e, "ip"));
        }
        this.hashCodeValue = hashOfNode();
        // Rules built from XML have no parent rule, so resolve sends every pnet endpoint direct.
        parentRule = null;
    }

    @Override
    public ConnectOptions resolve(ConfigNode endpoint) {
        // Walk up to the root node.
        ConfigNode parent;
        while ((parent = endpoint.getParent()) != null) endpoint = parent;
        Object rootName = endpoint.getProperty(NodeMatcher.PNET);
        // A root whose pnet name is missing from the map is not handled here; a root with no pnet
        // name goes on to the type checks.
        if (rootName != null && ! this.excludedHosts.containsKey(rootName)) return null; 

        if (endpoint instanceof TcpAddress2) return ConnectOptions.DIRECT;
        if (endpoint instanceof UdpEndpoint) {
            return (this.udpMode == 0 ) ? null : ConnectOptions.DIRECT;
        } else if (endpoint instanceof PnetEndpoint) {
            // With a parent rule, a pnet endpoint goes direct only when the parent's pending
            // object has a channel for the endpoint's pnet name.
            if (parentRule == null || (parentRule.pending != null && parentRule.pending.hasChannel((String) endpoint.getProperty(NodeMatcher.PNET)))) {
                return ConnectOptions.DIRECT;
            } else {
                return null;
            }
        } else {
        // Endpoints of any other type fall through to resolveRoute.
        return resolveRoute(endpoint);
        }
    }

    @Override
    public XmlNode toXmlNode() {
        XmlNode x = new XmlNode("noProxy");
        x.setAttribute("udp", "" + this.udpMode);
        for (IMapIterator i = this.excludedHosts.mapIterator(); i.hasNext(); ) {
            String pnet = (String) i.next();
            Address ip = (Address) i.value();
            x.addChild(new XmlNode("pnet").setAttribute("name", pnet).setAttribute("ip", ip.toString()));
        }
        return x;
    }

    @Override
    public String toString() { return this.toXmlNode().toString(); }

    @Override
    public boolean isEnabled() { return true; }

    @Override
    public int getPriority() { return (this.udpMode == 2) ? 1464 : 1272; }

    @Override
    public boolean isDirect() { return this.udpMode != 0; } 

    @Override
    public int hashCode() { return this.hashCodeValue; }

}
