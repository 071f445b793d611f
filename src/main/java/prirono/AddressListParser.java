package prirono;

import prirono.collections.util.CircularArrayList;
import prirono.collections.util.ListCursor;
import prirono.util.AttributeParser;
import prirono.util.ContextException;
import prirono.util.Described;
import prirono.util.StringUtil;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlNodeBase;

/**
 * Parses socket addresses from XML elements.
 */
public final class AddressListParser
  {
  /**
   * Parses the element itself as one address (not its children), logging instead of throwing at
   * the given message level; a failure escaping here is only logged, and an empty set returned.
   */
  public static AddressSet parseAddresses(final XmlNodeBase n, final int messageLevel)
    {
    try
      {
      return collectNodeAddresses(messageLevel, n);
      }
    catch (final ContextException h1)
      {
      Log.log(h1, "This can't happen!", 5, "xml2addr");
      }
    return AddressSet.EMPTY;
    }


  /**
   * Parses all children of this element as addresses.
   *
   * @param n the element whose children are parsed, may be null
   * @return The addresses declared in this XML element
   * @throws ContextException if something is wrong with the syntax
   */
  public static AddressSet parseAddresses(final XmlNodeBase n) throws ContextException
    {
    if (n == null)
      return AddressSet.EMPTY;
    // A negative message level makes every parse error throw instead of being logged.
    return parseAddresses(-1, n);
    }


  /**
   * Returns true if the specified transform context is a {@link PropertyFilter}.
   */
  public static boolean isBuilder(final TransformContext context)
    {
    return context instanceof PropertyFilter;
    }


  /**
   * Collects the addresses of every child of the node, in document order.
   */
  private static AddressSet parseAddresses(final int messageLevel, final XmlNodeBase n2) throws ContextException
    {
    final CircularArrayList sl = new CircularArrayList();
    collectAddresses(messageLevel, n2, sl);
    return AddressSet.fromCollection(sl);
    }


  private static AddressSet collectNodeAddresses(final int messageLevel, final XmlNodeBase n2) throws ContextException
    {
    final CircularArrayList sl = new CircularArrayList();
    appendNode(messageLevel, n2, sl);
    return AddressSet.fromCollection(sl);
    }


  /**
   * Each child gets its own parser, so attribute lookups always refer to that child, while all
   * results go into the one shared list.
   */
  private static void collectAddresses(final int messageLevel, final XmlNodeBase node,
      final CircularArrayList addresses) throws ContextException
    {
    final prirono.collections.util.IIterator i = node.getChildren().iterator();
    while (i.hasNext())
      appendNode(messageLevel, (XmlNodeBase) i.next(), addresses);
    }


  private static void appendNode(final int messageLevel, final XmlNodeBase node, final CircularArrayList addresses)
      throws ContextException
    {
    new AddressListParser(messageLevel, node, addresses).processElement();
    }


  private final CircularArrayList addresses;
  private final PropertyFilter filter;
  private final XmlNodeBase element;
  private final int depth;


  /**
   * A negative message level makes errors throw; a level of zero or more makes them logged at that
   * level and skipped.
   */
  private AddressListParser(final int messageLevel, final XmlNodeBase node, final CircularArrayList addresses)
    {
    depth = messageLevel;
    element = node;
    this.addresses = addresses;
    filter = new PropertyFilter(node);
    }


  private void addAddress(final ConfigNode qq1) throws ContextException
    {
    try
      {
      addresses.add(filter.resolve(qq1));
      }
    catch (final ContextException h1)
      {
      handleError(h1);
      }
    }


  private void addAddresses(final ConfigNode[] qqs) throws ContextException
    {
    for (final ConfigNode element : qqs)
      addAddress(element);
    }


  /**
   * Throws when the depth is negative; otherwise logs and returns, so callers carry on without the
   * failed address.
   */
  private void handleError(final ContextException h1) throws ContextException
    {
    if (depth < 0)
      throw h1;
    Log.logFlagged(h1.getMessage(), depth, "xml2addr");
    }


  private void failWith(final Described sd, final String s) throws ContextException
    {
    handleError(new ContextException(sd, s));
    }


  private void failAttribute(final String attributeName, final String msg) throws ContextException
    {
    handleError(new ContextException(element, attributeName, msg));
    }


  /**
   * Parses the current element as an address and adds the result.
   */
  private void processElement() throws ContextException
    {
    try
      {
      // Names are compared with ==, so this relies on getName3 returning interned strings that are
      // identical to the literals.
      final java.lang.String elementName = element.getName3();

      if (elementName == "alternatives")
        {
        // Alternatives adds no wrapper: its children are added flat at the same message level.
        collectAddresses(depth, element, addresses);
        return;
        }

      else if (elementName == "serveraddrs")
        {
        if (element.hasAttribute("id"))
          {
          final CircularArrayList nodes = getChildAddresses();
          // Every child address is wrapped with the same put operation keyed by the resolved id
          // before being added.
          final MapPutOperation eu1 = new MapPutOperation(element.resolveEntity("id"), NodeMatcher.SERVERID);
          while (!nodes.isEmpty())
            {
            final ConfigNode qq1 = (ConfigNode) nodes.removeFirst();
            addresses.add(qq1.withParameter(eu1));
            }
          return;
          }
        collectAddresses(depth, element, addresses);
        return;
        }

      else if (elementName == "stream")
        {
        addAddresses(getStreamAddresses());
        }
      else if (elementName == "udp")
        {
        addAddresses(getUdpAddresses());
        }
      else if (elementName == "prefixgram")
        {
        // Resolving the entity here makes a missing prefix attribute fail before any child is
        // parsed.
        element.resolveEntity("prefix");
        addAddresses(applyDatagramPrefix(getDatagramsForElement()));
        }
      else if (elementName == "gridgram")
        {
        final AbstractMessage[] rqs = getDatagramsForElement();
        // Without a threshold attribute, 65533 is used.
        final int threshold = AttributeParser.getInt(element, "threshold", 65533);
        for (int i = 0; i < rqs.length; i++)
          addAddress(new ThresholdGridgram(threshold, rqs[i]));
        return;
        }

      else if (elementName == "octogram")
        {
        AbstractMessage[] rqs;
        // With ip or ipp, the element builds UDP endpoints itself and they get a datagram prefix
        // first; otherwise its children supply the datagrams and no prefix is applied.
        if (hasIpAttributes())
          {
          rqs = applyDatagramPrefix(getUdpAddresses());
          }
        else
          {
          rqs = getDatagramAddresses();
          }
        addAddresses(applyOctoport(rqs));
        }
      else if (elementName == "tcp")
        {
        addAddresses(getTcpAddresses());
        }

      else if (elementName == "octostream")
        {
        AbstractMessage[] rqs;
        // The octoport and prefix wrappers are applied only to addresses built from ip or ipp
        // attributes.
        if (element.hasAttribute("octoport"))
          rqs = applyOctoport(applyDatagramPrefix(getUdpAddresses()));
        else
          rqs = getDatagramsForElement();
        final java.lang.String protocol = element.resolveEntity("protocol");
        for (int i = 0; i < rqs.length; i++)
          addAddress(new OctostreamProtocol(protocol, rqs[i]));
        }
      else if (elementName == "prefixstream")
        {
        addAddresses(applyPrefix(getStreamsForElement(false)));
        }

      else if (elementName == "split4")
        {
        final prirono.collections.util.IIterator i = element.getChildren().iterator();
        // The array is sized from the iterator's count, so each child yields exactly one
        // component, in order.
        final ComponentMapper[] drs = new ComponentMapper[i.size()];
        for (int i2 = 0; i2 < drs.length; i2++)
          {
          final XmlNodeBase j1 = (XmlNodeBase) i.next();
          // Each child is wrapped in a synthetic choose element so that a child giving several
          // stream addresses becomes one ChooseRoute.
          final XmlNode node = new XmlNode("choose");
          node.addChild(j1);

          // The null list is never used, since only getStreamAddresses is called on this parser.
          final AddressListParser parser = new AddressListParser(depth, node, null);
          final ComponentMapper[] drs1 = parser.getStreamAddresses();
          if (drs1.length == 1)
            drs[i2] = drs1[0];
          else
            drs[i2] = new ChooseRoute(drs1);
          }
        addAddress(new SplitStream(drs));
        return;
        }

      else if (elementName == "choose")
        {
        final ComponentMapper[] drs = getStreamAddresses();
        if (drs.length == 1)
          addAddress(drs[0]);
        else
          addAddress(new ChooseRoute(drs));
        }
      else if (elementName == "shaped")
        {
        final ComponentMapper[] drs = getStreamAddresses();
        final ShapingConfig shaping = ShapingConfig.parse(element);
        for (int i = 0; i < drs.length; i++)
          addAddress(new ShapedNode(shaping, drs[i]));
        return;
        }

// ---------------- stream protocols ----------------------

      else if (elementName == "ssl")
        {
        final ComponentMapper[] drs = getStreamsForElement(false);
        final java.lang.String keyAlias = element.resolveEntity("keyAlias");
        // Without trustAliases an empty string is passed.
        final java.lang.String trustAliases = element.getAttribute("trustAliases", "");
        for (int i = 0; i < drs.length; i++)
          addAddress(new SslAddress(drs[i], keyAlias, trustAliases));
        return;
        }

      else if (elementName == "http")
        {
        addAddresses(getHttpRootAddresses());
        }
      else if (elementName == "http10stream")
        {
        final HttpAddress[] xqs = getHttpServers();
        for (int i = 0; i < xqs.length; i++)
          addAddress(new Http10Transport(xqs[i]));
        return;
        }
      else if (elementName == "httpstream")
        {
        final HttpAddress[] xqs = getHttpServers();
        for (int i = 0; i < xqs.length; i++)
          addAddress(new HttpStreamTransport(xqs[i]));
        return;
        }

// ---------------- intercom ----------------------

      else if (elementName == "intercom")
        {
        final java.lang.String peer = element.resolveEntity("peer");
        // With no mode attribute the plain packet address is added, and "stream" converts it; any
        // other value is an error.
        final java.lang.String mode = element.getAttribute("mode", (java.lang.String) null);
        final AbstractPacketFactory intercom = new IntercomAddress2(peer, 88888);
        if (mode == null)
          addAddress(intercom);
        else if (!mode.equals("stream"))
          throw new ContextException(element, "mode", "Unknown intercom mode");
        else
          addAddress(intercom.newCodec());
        }

// ---------------- unrecognized element name ----------------------

      else
        throw new ContextException(element, "Not a known SocketAddress element");
      }
    catch (final ContextException h1)
      {
      // Errors here include the unknown element and bad intercom mode, so they throw or are logged
      // per the message level.
      handleError(h1);
      }
    }


  private AbstractMessage[] getDatagramsForElement() throws ContextException
    {
    if (hasIpAttributes())
      {
      return getUdpAddresses();
      }
    return getDatagramAddresses();
    }


  /**
   * Passive mode lets a childless element return null so the caller can supply a default; in the
   * other modes no null is returned.
   */
  private ComponentMapper[] getStreamsForElement(final boolean passive) throws ContextException
    {
    if (hasIpAttributes())
      {
      return getTcpAddresses();
      }
    if (element.hasAttribute("intercom"))
      {
      // Attribute-defined endpoints exclude children; a non-empty element is reported but
      // processing still continues.
      requireNoAttributes("intercom");
      return new ComponentMapper[]
        { new IntercomAddress(element.resolveEntity("intercom")) };
      }
    if (passive && element.childCount() == 0)
      {
      return null;
      }
    return getStreamAddresses();
    }


  private HttpAddress[] getHttpServers() throws ContextException
    {
    return element.hasAttribute("root") ? getHttpRootAddresses() : getHttpAddresses();
    }


  private AbstractMessage[] getDatagramAddresses() throws ContextException
    {
    final CircularArrayList nodes = getChildAddresses();
    // Entries that are not datagrams are reported and removed, so the array holds only the entries
    // that passed.
    final ListCursor cursor = nodes.circularIterator();
    while (cursor.hasNext())
      {
      final ConfigNode qq1 = (ConfigNode) cursor.next();
      if (!(qq1 instanceof AbstractMessage))
        {
        failWith(qq1, "This should be a datagram address but is not");
        cursor.remove();
        }
      }
    final AbstractMessage[] rqs = new AbstractMessage[nodes.size()];
    nodes.keys(rqs);
    return rqs;
    }


  private ComponentMapper[] getStreamAddresses() throws ContextException
    {
    final CircularArrayList nodes = getChildAddresses();
    // Iterates backwards so that removing an entry does not shift the indexes still to be visited.
    for (int i = nodes.size() - 1; i >= 0; --i)
      {
      final ConfigNode qq1 = (ConfigNode) nodes.get(i);
      if (!(qq1 instanceof ComponentMapper))
        {
        // Packet addresses are accepted as stream addresses by converting them in place.
        if (qq1 instanceof AbstractPacketFactory)
          {
          nodes.set(i, ((AbstractPacketFactory) qq1).newCodec());
          }
        else
          {
          failWith(qq1, "This should be a stream address but is not");
          nodes.remove(i);
          }
        }
      }
    final ComponentMapper[] drs = new ComponentMapper[nodes.size()];
    nodes.keys(drs);
    return drs;
    }


  private HttpAddress[] getHttpAddresses() throws ContextException
    {
    final CircularArrayList nodes = getChildAddresses();
    final ListCursor cursor = nodes.circularIterator();
    while (cursor.hasNext())
      {
      final ConfigNode qq1 = (ConfigNode) cursor.next();
      if (!(qq1 instanceof HttpAddress))
        {
        failWith(qq1, "This should be an HTTP address but is not");
        cursor.remove();
        }
      }
    final HttpAddress[] xqs = new HttpAddress[nodes.size()];
    nodes.keys(xqs);
    return xqs;
    }


  private CircularArrayList getChildAddresses() throws ContextException
    {
    final CircularArrayList nodes = new CircularArrayList();
    collectAddresses(depth, element, nodes);
    return nodes;
    }


  private AbstractMessage[] getUdpAddresses() throws ContextException
    {
    final HostPort2[] ths = getEndpoints();
    final AbstractMessage[] rqs = new AbstractMessage[ths.length];
    for (int i = 0; i < ths.length; i++)
      rqs[i] = new UdpEndpoint(ths[i]);
    return rqs;
    }


  private ComponentMapper[] getTcpAddresses() throws ContextException
    {
    final boolean reuseAddr = AttributeParser.getBoolean(element, "reuseAddr", false);
    final HostPort2[] ths = getEndpoints();
    final ComponentMapper[] drs = new ComponentMapper[ths.length];
    for (int i = 0; i < ths.length; i++)
      drs[i] = new TcpAddress2(ths[i], reuseAddr);
    return drs;
    }


  private void requireNoAttributes(final String name) throws ContextException
    {
    if (element.childCount() != 0)
      failAttribute(name, "Cannot have " + name + " attributes in non-empty element");
    }


  private boolean hasIpAttributes() throws ContextException
    {
    if (element.hasAttribute("ip") || element.hasAttribute("ipp"))
      {
      requireNoAttributes(element.hasAttribute("ip") ? "ip" : "ipp");
      return true;
      }
    return false;
    }


  private HttpAddress[] getHttpRootAddresses() throws ContextException
    {
    final String root = element.getAttribute("root", "");
    final java.lang.String host = element.getAttribute("host", (java.lang.String) null);
    final java.lang.String nodelay = element.getAttribute("nodelay", (java.lang.String) null);
    int delay;
    // Delay flags: read is 16 and write is 32, and both is their sum, 48.
    if (nodelay == null || nodelay.equals(""))
      delay = 0;
    else if (nodelay.equals("read"))
      delay = 16;
    else if (nodelay.equals("write"))
      delay = 32;
    else if (nodelay.equals("both") || nodelay.equals("read,write") || nodelay.equals("write,read"))
      delay = 48;
    else
      {
      failAttribute("nodelay", "Unrecoginzed delay mode");
      // With a lenient message level an unrecognized mode falls back to no delay flags.
      delay = 0;
      }
    // A childless element with no ip, ipp or intercom gets a TCP address built from the host's
    // port, default 80; with no host the result is empty.
    ComponentMapper[] drs = getStreamsForElement(true);
    if (drs == null)
      if (host != null)
        {
        final int port = new HostPort(80, host).getPort();
        final HostPort2 th1 = new HostPort2(Address.ANY_ADDRESS, port);
        final TcpAddress2 nr1 = new TcpAddress2(th1);
        drs = new ComponentMapper[]
          { nr1 };
        }
      else
        drs = new ComponentMapper[0];
    final HttpAddress[] xqs = new HttpAddress[drs.length];
    for (int i1 = 0; i1 < drs.length; i1++)
      {
      xqs[i1] = new HttpAddress(drs[i1], root, host, delay);
      }
    return xqs;
    }


  private ComponentMapper[] applyPrefix(final ComponentMapper[] drs) throws ContextException
    {
    final int prefix;
    // "*" is encoded as 99999, the same value the range check below still accepts as an explicit
    // number.
    if ("*".equals(element.getAttribute("prefix", "")))
      prefix = 99999;
    else
      {
      prefix = AttributeParser.requireInt(element, "prefix");
      if ((prefix > 65535 || prefix < -32768) && prefix != 99999)
        throw new ContextException(element, "prefix", "Prefix out of range");
      }
    for (int i1 = 0; i1 < drs.length; i1++)
      {
      drs[i1] = new ConnectMessage(prefix, drs[i1]);
      }
    return drs;
    }


  private AbstractMessage[] applyDatagramPrefix(final AbstractMessage[] rqs) throws ContextException
    {
    final int prefix = AttributeParser.getInt(element, "prefix", -1);
    // Zero and negative values pass; the default of -1 applies when the attribute is absent.
    if (prefix > 0)
      throw new ContextException(element, "prefix", "Prefix must be negative");
    for (int i1 = 0; i1 < rqs.length; i1++)
      {
      rqs[i1] = new SocksEncodedRoute(prefix, rqs[i1]);
      }
    return rqs;
    }


  private AbstractMessage[] applyOctoport(final AbstractMessage[] rqs) throws ContextException
    {
    final int port;
    // "*" is encoded as 99999; otherwise the attribute is required.
    if ("*".equals(element.getAttribute("octoport", "")))
      port = 99999;
    else
      port = AttributeParser.requireInt(element, "octoport");
    for (int i1 = 0; i1 < rqs.length; i1++)
      {
      rqs[i1] = new OctogramEndpoint(port, (Host) rqs[i1]);
      }
    return rqs;
    }


  private HostPort2[] getEndpoints() throws ContextException
    {
    if (element.hasAttribute("ip"))
      {
      final Address ivp4 = AttributeParser.requireAddress(element, "ip");
      if (element.hasAttribute("ipp"))
        throw new ContextException(element, "Has both ipp and ip attributes");
      final java.lang.String ports = element.resolveEntity("port");
      // The port attribute may list several comma-separated ports, each giving an endpoint on the
      // same ip, e.g. "80,443" gives two.
      final String[] nums = StringUtil.split(ports, ',', false);
      final HostPort2[] ths = new HostPort2[nums.length];
      for (int i = 0; i < nums.length; i++)
        try
          {
          ths[i] = new HostPort2(ivp4, AttributeParser.parseInt(nums[i]));
          }
        catch (final ContextException h1)
          {
          // Rethrown against this element so the error names where the bad port was given.
          throw new ContextException(element, h1.getMessage());
          }
      return ths;
      }
    else if (element.hasAttribute("ipp"))
      {
      final HostPort2 ivp6 = AttributeParser.requireHostPort(element, "ipp");
      final HostPort2[] ths = new HostPort2[]
        { ivp6 };
      return ths;
      }
    else
      {
      throw new ContextException(element, "Must have ip or ipp attribute");
      }
    }
  }
