/*
 * Holds one proxy configuration and decides, for an address node, whether to connect directly,
 * through an HTTP or HTTPS proxy, or by no rule. It has four rule sources: noProxy and udpResult
 * flag sets and lists of HTTP and HTTPS proxy rules, each rule queried by option number through
 * supports. findRoute walks a node to its root and takes the first match in a fixed order.
 * toXmlNode and the XML constructor convert to and from a proxyConfig element, which reparse uses
 * for a round trip, and toString prints a short per-port summary.
 */
package prirono;

import prirono.collections.util.CircularList;
import prirono.collections.util.HashMap;
import prirono.util.CharArrayBuilder;
import prirono.util.ContextException;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlNodeBase;

public final class ProxyResult extends ProxyConfig
{
    /**
     * First non-null config node among the four sources, or the info child when parsed from XML;
     * written first by toXmlNode when present.
     */
    public final XmlNodeBase      info;
    private final ProxyRule       noProxy;
    private final AddressSource httpProxies;
    private final AddressSource httpsProxies;
    private final ProxyRule       udpResult;
    /**
     * Each constructor caches it after the other fields are set; hashCode returns it.
     */
    private final int             hash;
    /**
     * Kept by reparse; -1 for results built by the public XML constructor.
     */
    private final long            stamp;

    /**
     * Null sources become ProtocolFlags.DISABLED or an empty ProxyList, so the methods below call
     * them without null checks.
     */
    ProxyResult(ProxyRule  _noProxy,
                AddressSource _httpProxies,
                AddressSource _httpsProxies,
                ProxyRule _udpResult,long stamp1)
    {
        noProxy                     = _noProxy      != null ?
                                      _noProxy      : ProtocolFlags.DISABLED;
        httpProxies                 = _httpProxies != null ?
                                      _httpProxies : new ProxyList();
        httpsProxies                = _httpsProxies != null ?
                                      _httpsProxies: new ProxyList();
        udpResult                   = _udpResult    != null ?
                                      _udpResult    : ProtocolFlags.DISABLED;
        this.stamp                  =  stamp1;
        // Taken from the first source, in field order, that has a config node.
        XmlNodeBase info1 = noProxy.getConfig();
        if (info1 == null)
            info1 = httpProxies.getConfig();
        if (info1 == null)
            info1 = httpsProxies.getConfig();
        if (info1 == null)
            info1 = udpResult.getConfig();
        info                        = info1;
        // Computed last, once every field is assigned.
        hash                        = hashOfNode();
    }
    /**
     * Wraps one XML node as the only HTTP proxy source; the other three sources take their
     * defaults.
     */
    ProxyResult(HostPort2 address, long stamp, XmlNode n, boolean direct, boolean tunnelOnly)
    {
        this(null,new XmlElementHolder(n,address,direct,tunnelOnly),null, null, stamp);
    }
    @Override
    public boolean isEnabled()
    {
        // Enabled when any rule in any of the four sources is active; an empty proxy list adds
        // nothing.
        if (
            noProxy.isActive() ||
            udpResult.isActive())
        {
            return true;
        }
        for (ProxyRule proxyHolder : httpProxies.getServers()) {
            if (proxyHolder.isActive())
                return true;
        }
        for (ProxyRule proxyHolder : httpsProxies.getServers()) {
            if (proxyHolder.isActive())
                return true;
        }
        return false;
    }
    ProxyResult(XmlNodeBase n)
        throws
            ContextException
    {
        this(n, -1);
    }

    private ProxyResult(XmlNodeBase n, long stamp1)
        throws
            ContextException
    {
        // The root must be named proxyConfig and have a noProxy child; the other children may be
        // missing and are passed on as null.
        n.expectName("proxyConfig");
        info                     = n.getChild("info",null);
        noProxy                  = new ProtocolFlags(
                                        n.getRequiredChild("noProxy"),false);
        httpProxies              = new ProxyList(
                                        n.getChild("httpProxies",null));
        httpsProxies             = new ProxyList(
                                        n.getChild("httpsProxies",null));
        udpResult                = new ProtocolFlags(
                                        n.getChild("udpResult",null),false);
        this.stamp               = stamp1;
        hash                     = hashOfNode();
    }

    /**
     * Round-trips through toXmlNode and keeps the stamp. If its own XML does not parse, the error
     * is logged and this object is returned, so a result always comes back.
     */
    ProxyResult reparse ()
    {
        ProxyResult generation;
        try
        {
            generation = new ProxyResult(this.toXmlNode (), stamp);
        }
        catch (ContextException co)
        {
            generation = this;
            Log.log(co, "ProxyResult cannot partse its own XML representation", 5, "pe.PxRslt");
        }
        return generation;
    }

    @Override
    public String toString()
    {
        // Options 11 to 14 are the UDP flags for port 554, 5060, 6970 and any other port, the same
        // mapping matchUdp uses.
        boolean
            udp554             = udpResult.supports
                                        (11);
        boolean
            udp5060            = udpResult.supports
                                        (12);
        boolean
            udp6970            = udpResult.supports
                                        (13);
        boolean
            udpX               = udpResult.supports
                                        (14);
        String  udp;

        // All four set gives " udp+"; some set lists each, e.g. " udp554+ udp5060- udp6970-
        // udpX-"; none set gives " udp?" when the priority is above 0, otherwise " udp-".
        if (udp554 || udp5060|| udp6970 || udpX)
        {
            if (udp554 && udp5060 && udp6970 && udpX)
                udp                        = " udp+";
            else
                udp                        =
                    new StringBuilder(" udp554")
                    .append(udp554?'+':'-')
                    .append(" udp5060")
                    .append(udp5060?'+':'-')
                    .append(" udp6970")
                    .append(udp6970?'+':'-')
                    .append(" udpX")
                    .append(udpX?'+':'-')
                    .toString();
        }
        else
        {
            if (udpResult.getPriority() > 0)
                udp                        = " udp?";
            else
                udp                        = " udp-";
        }

        // Identity comparison works because the " udp-" branch assigns that same literal and Java
        // interns string literals. The suffix is skipped when the priority is 1464; e.g. 1200
        // appends " udpMax(1200)".
        if (udp != " udp-" && udpResult.getPriority() != 1464)
            udp                            =
                new StringBuilder(udp)
                .append(" udpMax(")
                .append(udpResult.getPriority())
                .append(")")
                .toString()
                ;

        CharArrayBuilder printer = new CharArrayBuilder();

        // The TCP part becomes "tcp+" only when direct options 8, 9 and 10 (ports 80, 443 and
        // 8247) are all set.
        if
        (
            ! noProxy.supports(10) ||
            ! noProxy.supports(9)  ||
            ! noProxy.supports(8))
        {
            boolean tryAuthProxyOnHttps = false;
            boolean tryProxyOnHttps = false;
            boolean tryAuthProxyOn8247 = false;
            boolean tryProxyOn8247 = false;

            // Option 6 marks an HTTPS proxy usable for port 443 and option 7 one for 8247; option
            // 16 sorts it into the authenticated flags.
            for (int k = 0; k < httpsProxies.getServers().length; k++)
            {
                ProxyRule p = httpsProxies.getServers()[k];
                if (p.supports(6))
                    if (p.supports(16))
                        tryAuthProxyOnHttps = true;
                    else
                        tryProxyOnHttps = true;

                if (p.supports(7))
                {
                    if (p.supports(16))
                        tryAuthProxyOn8247 = true;

                    else
                        tryProxyOn8247 = true;
                }
            }

            // Port 80 has no HTTPS proxy case: it is either direct or described by appendHttp with
            // option 3.
            if (noProxy.supports(8))
                printer.appendText("tcp80+");
            else
                appendHttp(printer, 80, 3);

            printer.appendChar(' ');

            // For 443 and 8247 the order is direct, unauthenticated HTTPS proxy, authenticated
            // one, then appendHttp; e.g. an unauthenticated proxy with option 6 prints "tcp443p+".
            if (noProxy.supports(9))
                printer.appendText("tcp443+");
            else if (tryProxyOnHttps)
                printer.appendText("tcp443p+");
            else if (tryAuthProxyOnHttps)
                printer.appendText("tcp443pa+");
            else
                appendHttp(printer, 443, 4);

            printer.appendChar(' ');
            if (noProxy.supports(10))
                printer.appendText("tcp8247+");
            else if (tryProxyOn8247)
                printer.appendText("tcp8247p+");
            else if (tryAuthProxyOn8247)
                printer.appendText("tcp8247pa+");
            else
                appendHttp(printer, 8247, 5);
        }
        else
        {
            printer.appendText("tcp+");
        }

        return
            new StringBuilder(printer.toString())
            .append(udp).toString();
    }


    @Override
    public XmlNode toXmlNode()
    {

        // Children go in as info (when present), noProxy, httpProxies, httpsProxies and udpResult,
        // under the names the XML constructor reads back.
        CircularList
            content
                =
            new CircularList();

        if (info != null)
            content.add(info);

        content.add
            (resultToXml
                (noProxy,
                 "noProxy"));

        content.add
            (proxiesToXml
                (
                    httpProxies,
                    "httpProxies"));

        content.add
            (proxiesToXml
                (
                    httpsProxies,
                    "httpsProxies"));

        XmlNode u
            = resultToXml
                (
                    udpResult,
                    "udpResult");

        content.add(u);

        // Writes the raw udpResult priority, so 0 is stored as 0, not as the 1272 that getPriority
        // reports.
        u.setAttribute
            ("udpPayload",
             Integer.toString
                 (udpResult.getPriority()));

        return
            new
                XmlNode
                    (
                        "proxyConfig",
                        new HashMap(),
                        content);
    }

    @Override
    public ConnectOptions resolve
        (ConfigNode tail)
    {
        return
            findRoute(tail);
    }

    @Override
    public int getPriority()
    {
        // A udpResult priority of 0 is reported as 1272; any other value, negative ones included,
        // passes through.
        int
            bytes
                =
            udpResult.getPriority();

        if (bytes == 0)
        {
            bytes
                =
            1272;
        }

        return
            bytes;
    }

    @Override
    public boolean isDirect()
    {
        // True when any of the UDP options 11 to 14 is set; TCP direct options play no part.
        boolean
            b
                =
            udpResult.supports
                (
                    11)
            ||
            udpResult.supports
                (
                    12)
                    ||
                    udpResult.supports
                        (
                            13)
                            ||
                            udpResult.supports
                                (
                                    14)
                                    ;

        return
            b;
    }

    @Override
    public final int hashCode()
    {
        return
            hash;
    }

    // Auxilary


    private void appendHttp
        (
            CharArrayBuilder $,
            int                   port,
            int                   flag)
    {
        // Starts from the direct choice when noProxy has the given option. Each HTTP proxy with
        // that option replaces it only with strictly larger flagBits, so on a tie the direct
        // choice or the earlier proxy stays. With no candidate the text is e.g. "http443-".
        ConnectionFlags h              = null;

        boolean
            allowDirect
                =
            noProxy.supports
                (flag);

        if (allowDirect)
        {
            h                          =
                new ConnectionFlags
                    (
                        port,
                        false,
                        noProxy.supports(15),
                        false);
        }

        for (ProxyRule pxy : httpProxies.getServers())
        {
            if (pxy.supports(flag))
            {
                ConnectionFlags hh
                    =
                    new ConnectionFlags
                        (
                            port,
                            true,
                            pxy.supports(15),
                            pxy.supports(16));

                if (h == null ||
                    hh.flagBits() > h.flagBits())
                {
                    h                      = hh;
                }
            }
        }

        String s;

        if (h != null)
            s                          = h.toString();
        else
            s                          =
                new StringBuilder("http")
                    .append(port)
                    .append("-")
                    .toString();

        $.appendText(s);
    }

    /**
     * Writes one empty "result" element per server, in server order, under an element with the
     * given name.
     */
    private XmlNode proxiesToXml
        (
            AddressSource $,
            String               name)
    {
        CircularList n
            = new CircularList();

        for (ProxyRule p : $.getServers())
        {
            XmlNode x
                =
                resultToXml
                    (
                        p,
                        "result");

            n.add(x);
        }

        XmlNode x
            =
            new
                XmlNode
                    (
                        name,
                        new HashMap(),
                        n);

        return
            x;
    }

    /**
     * ipp is written only when the rule has a server. trueValues joins with commas the
     * PROXY_OPTIONS names of every option from 0 to 16 that is set, e.g. options 0 and 16 give
     * those two names separated by one comma.
     */
    private XmlNode resultToXml
        (
            ProxyRule $,
            String               name)
    {

        HashMap
            attributes
                =
            new HashMap();

        if ($.getServer() != null)
        {
            attributes.put
                ("ipp",$.getServer().toString());
        }

        CharArrayBuilder l
            =
            new CharArrayBuilder();

        for (int k = 0; k < 17; k++)
        {
            if ($.supports(k))
            {
                if (l.length() != 0)
                    l.appendChar(',');

                l.appendText
                    (ProxyRule.PROXY_OPTIONS[k]);
            }
        }

        attributes.put
            ("trueValues",
             l.toString());

        return
            new
                XmlNode
                    (
                        name,
                        attributes,
                        new CircularList ());
    }




    /**
     * Walks from tail up to the root, then routes by the root's type: a TcpAddress2 root goes
     * through the rule matchers, a UdpEndpoint root through matchUdp, and any other root through
     * resolveRoute. A null result means no rule matched or the root has NO_PROXY.
     */
    private ConnectOptions findRoute
        (ConfigNode tail)
    {
        boolean         h                  = false;          // Inside HTTP ?
        boolean         httpsTunnel6       = false;      // Https tunneled ?
        ConfigNode      p;
        ConnectOptions  c;

        while ((p = tail.getParent()) != null)
        {
            // An HttpAddress directly under a TcpAddress2 marks the request as HTTP, and its flag
            // bits 0x30 mark it as tunneled. The walk goes upward and overwrites both, so the pair
            // nearest the root decides.
            if (tail instanceof HttpAddress &&
                p    instanceof TcpAddress2)
            {
                h
                    =
                true;

                httpsTunnel6
                    =
                (((HttpAddress)tail).flags & 0x30) != 0;
            }

            tail
                =
            p;
        }

        // Checked only on the root, after the walk.
        if (tail.getProperty(NodeMatcher.NO_PROXY) != null)
        {
            return
                null;
        }

        if (tail instanceof TcpAddress2)
        {
            HostPort2  t
                =
            ((TcpAddress2)tail).endpoint;

            // First non-null match wins, in this order: direct, HTTP no-proxy exceptions,
            // unauthenticated HTTP proxy, unauthenticated HTTPS proxy, authenticated HTTP proxy,
            // authenticated HTTPS proxy. Unauthenticated proxies are therefore tried before any
            // authenticated one, and the HTTP steps apply only when the request is HTTP.
            if
            (
                (c = matchDirect
                        (t)) != null)
            {
                // Match direct requests
                return
                    c;
            }

            if
            (
                (
                    h             &&
                    (c = matchNoProxy(
                            t,httpsTunnel6)) != null))
            {
                // Match proxy except
                return
                    c;
            }

            if
            (
                h             &&
                (c = matchHttpEntry(
                        t,httpsTunnel6,false)) != null)
            {
                // Match http proxies for proxied http requests
                return
                    c;
            }

            if
            (
                (c = matchHttpsEntry(
                t,false)) != null)
            {
                // Match https proxies
                return
                    c;
            }

            if
            (
                h             &&
                (c = matchHttpEntry(          // Match authenticated
                        t,                    // http proxies
                        httpsTunnel6,
                        true)) != null)
            {
                return
                    c;
            }

            if
            (
                (c = matchHttpsEntry(
                t,true)) != null)
            {
                return
                    c;
            }

            return
                null; // Other TCP requests
        }

        else if (tail instanceof UdpEndpoint)
        {
            UdpEndpoint u
                = (UdpEndpoint)tail;

            return
                matchUdp
                    (u.address);
        }

        return
            resolveRoute
                (tail);
    }


    /**
     * Ports 554, 5060 and 6970 check options 11, 12 and 13, and any other port checks 14; a set
     * option gives ConnectOptions.DIRECT, otherwise null.
     */
    private ConnectOptions matchUdp
        (HostPort2 $)
    {
        boolean
            b;

        if ($.getPort() == 554)
        {
            b = udpResult.supports
                    (11);
        }
        else if ($.getPort() == 5060)
        {
            b = udpResult.supports
                    (12);
        }
        else if ($.getPort() == 6970)
        {
            b = udpResult.supports
                    (13);
        }
        else
        {
            b = udpResult.supports
                    (14);
        }

        if (!b) return
                    null;

        ConnectOptions
            c
                =
            ConnectOptions.
                DIRECT;

        return
            c;
    }








    /**
     * Ports 80 and 443 check options 8 and 9; every other port, not only 8247, checks option 10.
     */
    private ConnectOptions
        matchDirect
            (HostPort2
                       $)
    {
        ConnectOptions c = null;
        boolean m;
        if ($.getPort() == 80)
        {
            m = noProxy.supports(8);
        }
        else if ($.getPort() == 443)
        {
            m = noProxy.supports(9);
        }
        else
        {
            m = noProxy.supports(10);
        }
        if (m)
            c = ConnectOptions.DIRECT;
        return c;
    }



    /**
     * Returns the first HTTPS proxy whose option 16 equals a and that has option 6 for port 443,
     * or option 7 for any other port; null when none qualifies.
     */
    private ConnectOptions matchHttpsEntry
        (
            HostPort2 $,
            boolean               a)
    {
        ConnectOptions c = null;
        ProxyRule[] urls = httpsProxies.getServers();
        for (int k = 0; k < urls.length; k++)
        {
            if (urls[k].supports(16) != a)
                continue;
            if (urls[k].supports
                    (
                        $.getPort() == 443 ?
                        6 : 7))
            {
                c = new ConnectOptions
                    (true, true, true, true, true, false, a, urls[k].getServer());
                break;
            }
        }
        return c;
    }

    /**
     * A tunneled request qualifies only when noProxy has option 15. The port picks option 0, 1 or
     * 2 for the direct flag and 3, 4 or 5 for the tunneled one (80, 443, other); e.g. port 443
     * with only option 4 set gives direct false and tunneled true.
     */
    private ConnectOptions
        matchNoProxy
            (
                HostPort2 $,
                boolean               tunnel)
    {
        ConnectOptions c = null;
        if (! tunnel ||
            noProxy.supports(15))
        {
            
            boolean
                direct
                    = noProxy.supports
                          ( $.getPort() == 80  ? 0
                          : $.getPort() == 443 ? 1
                          :                      2
                          );
                          
             boolean
                directTunneled
                    = noProxy.supports
                          ( $.getPort() == 80  ? 3
                          : $.getPort() == 443 ? 4
                          :                      5
                          );

            if (direct || directTunneled)                          
            {
                c = new
                        ConnectOptions
                            (false,
                             direct,
                             directTunneled,
                             noProxy.supports(15),
                             false,
                             false,
                             false,
                             null);
            }
        }

        return c;
    }

    /**
     * The first HTTP proxy wins whose option 16 equals authenticated, that has option 15 when isf7
     * is set, and that has the per-port option 0, 1 or 2 or the option 3, 4 or 5; its server goes
     * into the result. Null when none qualifies.
     */
    private ConnectOptions matchHttpEntry
        (
            HostPort2 $,
            boolean               isf7,
            boolean               authenticated)
    {
        ProxyRule[] proxies
            = httpProxies.getServers
                  ();

        ConnectOptions

        x
            = null;

        for
        (
            int k = 0;
            k < proxies.length;
            k++)
        {
            if
            (
                proxies[k].supports
                    (16)
                !=
                authenticated
            )
                continue;
            boolean f7
                =
                proxies[k].supports
                    (15);

            if
            (!isf7
                ||  f7){

                boolean
                    canHttp80
                        =
                    proxies[k].supports
                        (
                            $.getPort() == 80  ?
                            0  :
                        $.getPort() == 443 ?
                        1 :
                        2
                    );
                
                boolean
                    canTunneled
                        =
                    proxies[k].supports
                        (
                            $.getPort() == 80  ?
                            3  :
                        $.getPort() == 443 ?
                        4 :
                        5
                    );
                
                if ( !canHttp80 && !canTunneled)
                    continue;

                HostPort2
                    p
                        =
                    proxies[k].getServer
                        ();

                x
                    =
                new
                    ConnectOptions
                        (
                            false,
                            canHttp80,
                            canTunneled,
                            f7,
                            false,
                            true,
                            authenticated,
                            p);

                break;
            }
        }

        return
            x;
    }
}
