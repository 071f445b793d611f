/*
 * Holds socket-system settings read from an XML config node. These cover logging flags, the source
 * address, preferred UDP ports, an SSL context factory, and bind, pool and NAT settings.
 * Per-prefix source addresses come from attributes named "srcaddr.<prefix>". Unset flags and ports
 * fall back to Context.getDefaultSettings(). The private constructor supplies fixed defaults.
 */
package prirono;

import prirono.collections.util.HashMap;
import prirono.collections.util.IMapIterator;
import prirono.util.AttributeParser;
import prirono.util.ContextException;
import prirono.util.StringUtil;
import prirono.util.xml.XmlNodeBase;

public final class SocksConfig {
    /**
     * Keys are interned prefix strings taken from srcaddr.<prefix> attributes; values are the
     * parsed addresses.
     */
    public final HashMap srcAddresses = new HashMap();
    final Address srcAddress;
    public final Object transport;
    public final BindConfig bindConfig;
    public boolean logEnabled = false;
    public boolean logBadClients = true;
    public final boolean sendDatagramsInOtherThread;
    public final int[] udpPorts;
    private final IntercomConfig pool;
    /** Maps the global addresses the configuration names to the local ones sockets bind to. */
    public final NatConfig natConfig;

    private SocksConfig() {
        sendDatagramsInOtherThread = false;
        udpPorts = new int[] { 8247 };
        srcAddress = Address.ANY_ADDRESS;
        transport = null;
        bindConfig = new BindConfig();
        pool = new IntercomConfig();
        natConfig = new NatConfig();
    }

    SocksConfig(XmlNodeBase config, boolean proxy) throws ContextException {
        logEnabled = AttributeParser.getBoolean(config, "socksys.log", Context.getDefaultSettings().logEnabled);
        logBadClients = AttributeParser.getBoolean(config, "socksys.logBadClients",
                                                   Context.getDefaultSettings().logBadClients);
        sendDatagramsInOtherThread = AttributeParser.getBoolean(config, "socksys.sendDatagramsInOtherThread",
                                                                Context.getDefaultSettings()
                                                                    .sendDatagramsInOtherThread);
        // May stay null, but only when proxy is true; the checks below reject a missing address
        // otherwise.
        srcAddress = AttributeParser.getAddress(config, "srcaddr", null);
        if (!proxy) {
            if (srcAddress == null)
                throw new ContextException(config,
                                           "srcaddr attribute must be present when we're not using proxies");
            if (srcAddress.isLoopback())
                throw new ContextException(config, "srcaddr",
                                           "srcaddr is not allowed to belong to localhost. If UDP is not needed use 255.255.255.255 instead.");
        }
        // An absent entity yields the empty string. If splitting gives no entries, the default
        // settings' array is used as the same reference rather than a copy.
        String[] ports = StringUtil.split(config.resolveEntityOrDefault("PreferredUdpPorts", ""), ',', false);
        if (ports.length == 0)
            udpPorts = Context.getDefaultSettings().udpPorts;
        else {
            udpPorts = new int[ports.length];
            try {
                // For example, "8247,9000" gives {8247, 9000}. A bad entry's error is rethrown,
                // tagged with this node and PreferredUdpPorts.
                for (int k = 0; k < ports.length; k++)
                    udpPorts[k] = AttributeParser.parsePort(ports[k]);
            } catch (ContextException ex) {
                throw new ContextException(config, "PreferredUdpPorts", ex.getMessage());
            }
        }
        transport = new SslContextFactory(config);
        bindConfig = new BindConfig(config);
        pool = new IntercomConfig(config);
        natConfig = new NatConfig(config);
        // Every attribute is scanned, and only names with the "srcaddr." prefix count. For
        // example, "srcaddr.lan" stores under "lan"; plain "srcaddr" is not matched here.
        IMapIterator prefixIterator = config.attributeIterator();
        while (prefixIterator.hasNext()) {
            String attributeName = (String) prefixIterator.next();
            if (attributeName.startsWith("srcaddr.")) {
                String prefix = attributeName.substring("srcaddr.".length());
                srcAddresses.put(prefix.intern(), AttributeParser.requireAddress(config, attributeName));
            }
        }
    }

    // Builds the default settings; the argument is not used.
    SocksConfig(SocksConfig other) {
        this();
    }

    static IntercomConfig getPool(SocksConfig x) {
        return x.pool;
    }
}
