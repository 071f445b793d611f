package prirono;

import prirono.util.xml.XmlNodeBase;

/**
 * What a proxy examination found for one server: which ways to connect work (indexed by the
 * tokens of PROXY_OPTIONS), the server, its configuration and a priority.
 */
public interface ProxyRule {
    /**
     * The option tokens by index, as written in the trueValues attribute. Indices 15 and 16 are the
     * ticket settings and do not make a rule active.
     */
    String[] PROXY_OPTIONS = new String[] {
        "direct", "udp", "socks", "http80", "http443", "http8247", "relay443", "relay8247",
        "tcp80", "tcp443", "tcp8247", "ssl443", "ssl8247", "httpProxy", "httpsProxy",
        "stealTicket", "ticketCheck"
    };

    HostPort2 getServer();

    boolean supports(int option);

    boolean isActive();

    XmlNodeBase getConfig();

    int getPriority();
}
