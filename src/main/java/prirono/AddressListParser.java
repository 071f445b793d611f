/*
 * Turns XML address elements into a set of configured address nodes. Each element gets its own
 * short-lived parser instance, which shares the caller's result list. processElement dispatches on
 * the element name and builds endpoints from ip/ipp attributes or, recursively, from child
 * elements. It wraps them in protocol layers and passes each one through the element's
 * PropertyFilter before appending it. A messageLevel below zero makes every error throw; at zero
 * or above each error is logged at that level and parsing goes on, so only the faulty element or
 * child is left out.
 */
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
   * Parses n itself, not its children, as one address element. A ContextException can only escape
   * here when messageLevel is negative, because only then does handleError rethrow; it is logged
   * and the empty set is returned instead.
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
    // A null element yields the empty set. Otherwise its children are parsed with level -1, so the
    // first syntax error is thrown to the caller instead of logged.
    if (n == null)
      return AddressSet.EMPTY;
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
   * Collects the addresses of node's children, in document order, into one list and builds the set
   * from that list.
   */
  private static AddressSet parseAddresses(final int messageLevel, final XmlNodeBase node) throws ContextException
    {
    final CircularArrayList addresses = new CircularArrayList();
    collectAddresses(messageLevel, node, addresses);
    return AddressSet.fromCollection(addresses);
    }


  /**
   * Treats node itself as the single element to parse, instead of walking its children.
   */
  private static AddressSet collectNodeAddresses(final int messageLevel, final XmlNodeBase node) throws ContextException
    {
    final CircularArrayList addresses = new CircularArrayList();
    appendNode(messageLevel, node, addresses);
    return AddressSet.fromCollection(addresses);
    }


  /**
   * Each child gets its own parser with the same level and the same target list, so nested
   * elements append to the list in depth-first order.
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


  /**
   * Output list, shared by all parser instances working on one call. It is null only for the
   * temporary split4 child parser, which only calls getStreamAddresses and so never adds to it.
   */
  private final CircularArrayList addresses;
  /**
   * Built from this element; every address added through addAddress is resolved through it.
   */
  private final PropertyFilter filter;
  private final XmlNodeBase element;
  /**
   * The messageLevel: below zero errors are thrown, otherwise they are logged at this level.
   */
  private final int depth;


  private AddressListParser(final int messageLevel, final XmlNodeBase node, final CircularArrayList addresses)
    {
    depth = messageLevel;
    element = node;
    this.addresses = addresses;
    filter = new PropertyFilter(node);
    }


  /**
   * Resolves the address through this element's filter before storing it. A failed resolution is
   * handled like any parse error, so in logging mode just that address is skipped.
   */
  private void addAddress(final ConfigNode address) throws ContextException
    {
    try
      {
      addresses.add(filter.resolve(address));
      }
    catch (final ContextException h1)
      {
      handleError(h1);
      }
    }


  private void addAddresses(final ConfigNode[] nodes) throws ContextException
    {
    for (final ConfigNode element : nodes)
      addAddress(element);
    }


  /**
   * At depth below zero the exception is rethrown. Otherwise only its message is logged under
   * "xml2addr" and the caller carries on, so every caller must cope with a normal return after a
   * failure.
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


  /**
   * Reports an error tied to one named attribute of this element.
   */
  private void failAttribute(final String attributeName, final String msg) throws ContextException
    {
    handleError(new ContextException(element, attributeName, msg));
    }


  /**
   * Parses the current element as an address and adds the result.
   */
  private void processElement() throws ContextException
    {
    // Any ContextException raised in a branch reaches the catch at the end. In logging mode an
    // element that fails part way therefore keeps whatever addresses it had already added.
    try
      {
      final java.lang.String elementName = element.getName3();

      if (elementName == "alternatives")
        {
        // Children are parsed straight into the shared list, with no wrapping and no filtering at
        // this level.
        collectAddresses(depth, element, addresses);
        return;
        }

      else if (elementName == "serveraddrs")
        {
        // With an id, the children are first parsed into a private list. Each is then tagged with
        // a MapPutOperation that carries the id under NodeMatcher.SERVERID, and added without
        // passing through this element's filter. Without an id the element behaves like
        // alternatives.
        if (element.hasAttribute("id"))
          {
          final CircularArrayList nodes = getChildAddresses();
          final MapPutOperation eu1 = new MapPutOperation(element.resolveEntity("id"), NodeMatcher.SERVERID);
          while (!nodes.isEmpty())
            {
            final ConfigNode address = (ConfigNode) nodes.removeFirst();
            addresses.add(address.withParameter(eu1));
            }
          return;
          }
        collectAddresses(depth, element, addresses);
        return;
        }

      else if (elementName == "stream")
        {
        // Child packet factories are turned into codecs; other children that are not stream
        // addresses are reported.
        addAddresses(getStreamAddresses());
        }
      else if (elementName == "udp")
        {
        // Needs ip or ipp and gives one UDP endpoint per port.
        addAddresses(getUdpAddresses());
        }
      else if (elementName == "prefixgram")
        {
        element.resolveEntity("prefix");
        // applyDatagramPrefix wraps each datagram in a SocksEncodedRoute that carries the prefix
        // attribute, which defaults to -1.
        addAddresses(applyDatagramPrefix(getDatagramsForElement()));
        }
      else if (elementName == "gridgram")
        {
        final AbstractMessage[] datagrams = getDatagramsForElement();
        // The threshold defaults to 65533 when the attribute is absent. Every datagram is wrapped
        // separately with the same threshold.
        final int threshold = AttributeParser.getInt(element, "threshold", 65533);
        for (int i = 0; i < datagrams.length; i++)
          addAddress(new ThresholdGridgram(threshold, datagrams[i]));
        return;
        }

      else if (elementName == "octogram")
        {
        AbstractMessage[] datagrams;
        // With ip/ipp the UDP endpoints get the datagram prefix before the octoport wrapping;
        // child datagrams get the octoport only. applyOctoport casts each datagram to Host, so
        // each of them must be one.
        if (hasIpAttributes())
          {
          datagrams = applyDatagramPrefix(getUdpAddresses());
          }
        else
          {
          datagrams = getDatagramAddresses();
          }
        addAddresses(applyOctoport(datagrams));
        }
      else if (elementName == "tcp")
        {
        addAddresses(getTcpAddresses());
        }

      else if (elementName == "octostream")
        {
        AbstractMessage[] datagrams;
        // With octoport the element must also carry ip or ipp, since getEndpoints throws
        // otherwise, and the UDP endpoints get both prefix and octoport. Without octoport the
        // datagrams come from ip/ipp or from the children, unwrapped.
        if (element.hasAttribute("octoport"))
          datagrams = applyOctoport(applyDatagramPrefix(getUdpAddresses()));
        else
          datagrams = getDatagramsForElement();
        final java.lang.String protocol = element.resolveEntity("protocol");
        for (int i = 0; i < datagrams.length; i++)
          addAddress(new OctostreamProtocol(protocol, datagrams[i]));
        }
      else if (elementName == "prefixstream")
        {
        // passive is false, so an element without children, ip/ipp or intercom gives an empty
        // array rather than null.
        addAddresses(applyPrefix(getStreamsForElement(false)));
        }

      else if (elementName == "split4")
        {
        // The iterator's size is the child count, giving one slot per child.
        final prirono.collections.util.IIterator i = element.getChildren().iterator();
        final ComponentMapper[] streams = new ComponentMapper[i.size()];
        for (int i2 = 0; i2 < streams.length; i2++)
          {
          final XmlNodeBase child = (XmlNodeBase) i.next();
          // Wrapping each child in a synthetic choose element lets a temporary parser collect that
          // child's stream addresses as if it were the only child.
          final XmlNode node = new XmlNode("choose");
          node.addChild(child);

          final AddressListParser parser = new AddressListParser(depth, node, null);
          final ComponentMapper[] childStreams = parser.getStreamAddresses();
          // A single stream is used as is. Any other count, zero included, becomes a ChooseRoute
          // over the array.
          if (childStreams.length == 1)
            streams[i2] = childStreams[0];
          else
            streams[i2] = new ChooseRoute(childStreams);
          }
        // All slots go into one SplitStream, which is added as a single address.
        addAddress(new SplitStream(streams));
        return;
        }

      else if (elementName == "choose")
        {
        final ComponentMapper[] streams = getStreamAddresses();
        // Follows the split4 rule: one stream is added unwrapped, otherwise a single ChooseRoute
        // is added, even for zero streams.
        if (streams.length == 1)
          addAddress(streams[0]);
        else
          addAddress(new ChooseRoute(streams));
        }
      else if (elementName == "shaped")
        {
        final ComponentMapper[] streams = getStreamAddresses();
        // One ShapingConfig parsed from this element is shared by every wrapped stream.
        final ShapingConfig shaping = ShapingConfig.parse(element);
        for (int i = 0; i < streams.length; i++)
          addAddress(new ShapedNode(shaping, streams[i]));
        return;
        }

// ---------------- stream protocols ----------------------

      else if (elementName == "ssl")
        {
        final ComponentMapper[] streams = getStreamsForElement(false);
        final java.lang.String keyAlias = element.resolveEntity("keyAlias");
        // trustAliases defaults to the empty string and is passed unchanged to every SslAddress.
        final java.lang.String trustAliases = element.getAttribute("trustAliases", "");
        for (int i = 0; i < streams.length; i++)
          addAddress(new SslAddress(streams[i], keyAlias, trustAliases));
        return;
        }

      else if (elementName == "http")
        {
        // HTTP addresses are built from this element's own root, host and nodelay attributes.
        addAddresses(getHttpRootAddresses());
        }
      else if (elementName == "http10stream")
        {
        // With a root attribute the addresses come from this element; otherwise every child must
        // be an HTTP address.
        final HttpAddress[] httpAddresses = getHttpServers();
        for (int i = 0; i < httpAddresses.length; i++)
          addAddress(new Http10Transport(httpAddresses[i]));
        return;
        }
      else if (elementName == "httpstream")
        {
        final HttpAddress[] httpAddresses = getHttpServers();
        for (int i = 0; i < httpAddresses.length; i++)
          addAddress(new HttpStreamTransport(httpAddresses[i]));
        return;
        }

// ---------------- intercom ----------------------

      else if (elementName == "intercom")
        {
        final java.lang.String peer = element.resolveEntity("peer");
        final java.lang.String mode = element.getAttribute("mode", null);
        final AbstractPacketFactory intercom = new IntercomAddress2(peer, 88888);
        // Without mode the intercom address is added as a packet factory, and mode="stream" adds
        // its codec instead. Any other mode is reported against the mode attribute.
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
      // Funnel for every error raised above: thrown in strict mode, logged otherwise.
      handleError(h1);
      }
    }


  /**
   * ip/ipp gives UDP endpoints; otherwise the datagram addresses come from the children.
   */
  private AbstractMessage[] getDatagramsForElement() throws ContextException
    {
    if (hasIpAttributes())
      {
      return getUdpAddresses();
      }
    return getDatagramAddresses();
    }


  /**
   * Checks sources in order: ip/ipp, then intercom, then children. The intercom attribute is
   * accepted only on an element without children. When passive is true and there are no children,
   * null is returned, and getHttpRootAddresses takes that as the cue to supply its own default TCP
   * listener.
   */
  private ComponentMapper[] getStreamsForElement(final boolean passive) throws ContextException
    {
    if (hasIpAttributes())
      {
      return getTcpAddresses();
      }
    if (element.hasAttribute("intercom"))
      {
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


  /**
   * Children that are not datagrams are reported and, in logging mode, removed through the cursor,
   * so the array holds only AbstractMessage instances. keys copies the remaining nodes into the
   * array.
   */
  private AbstractMessage[] getDatagramAddresses() throws ContextException
    {
    final CircularArrayList nodes = getChildAddresses();
    final ListCursor cursor = nodes.circularIterator();
    while (cursor.hasNext())
      {
      final ConfigNode address = (ConfigNode) cursor.next();
      if (!(address instanceof AbstractMessage))
        {
        failWith(address, "This should be a datagram address but is not");
        cursor.remove();
        }
      }
    final AbstractMessage[] datagrams = new AbstractMessage[nodes.size()];
    nodes.keys(datagrams);
    return datagrams;
    }


  /**
   * The loop runs backwards, so remove(i) shifts only entries already checked. Packet factories
   * are replaced in place by their newCodec; anything else that is not a ComponentMapper is
   * reported and dropped.
   */
  private ComponentMapper[] getStreamAddresses() throws ContextException
    {
    final CircularArrayList nodes = getChildAddresses();
    for (int i = nodes.size() - 1; i >= 0; --i)
      {
      final ConfigNode address = (ConfigNode) nodes.get(i);
      if (!(address instanceof ComponentMapper))
        {
        if (address instanceof AbstractPacketFactory)
          {
          nodes.set(i, ((AbstractPacketFactory) address).newCodec());
          }
        else
          {
          failWith(address, "This should be a stream address but is not");
          nodes.remove(i);
          }
        }
      }
    final ComponentMapper[] streams = new ComponentMapper[nodes.size()];
    nodes.keys(streams);
    return streams;
    }


  /**
   * Applies the same filter as getDatagramAddresses, keeping only HttpAddress children.
   */
  private HttpAddress[] getHttpAddresses() throws ContextException
    {
    final CircularArrayList nodes = getChildAddresses();
    final ListCursor cursor = nodes.circularIterator();
    while (cursor.hasNext())
      {
      final ConfigNode address = (ConfigNode) cursor.next();
      if (!(address instanceof HttpAddress))
        {
        failWith(address, "This should be an HTTP address but is not");
        cursor.remove();
        }
      }
    final HttpAddress[] httpAddresses = new HttpAddress[nodes.size()];
    nodes.keys(httpAddresses);
    return httpAddresses;
    }


  /**
   * Uses a fresh list, so this element's children do not land in the shared output list.
   */
  private CircularArrayList getChildAddresses() throws ContextException
    {
    final CircularArrayList nodes = new CircularArrayList();
    collectAddresses(depth, element, nodes);
    return nodes;
    }


  private AbstractMessage[] getUdpAddresses() throws ContextException
    {
    final HostPort2[] endpoints = getEndpoints();
    final AbstractMessage[] datagrams = new AbstractMessage[endpoints.length];
    for (int i = 0; i < endpoints.length; i++)
      datagrams[i] = new UdpEndpoint(endpoints[i]);
    return datagrams;
    }


  /**
   * reuseAddr defaults to false and is shared by every TCP address built from the port list.
   */
  private ComponentMapper[] getTcpAddresses() throws ContextException
    {
    final boolean reuseAddr = AttributeParser.getBoolean(element, "reuseAddr", false);
    final HostPort2[] endpoints = getEndpoints();
    final ComponentMapper[] streams = new ComponentMapper[endpoints.length];
    for (int i = 0; i < endpoints.length; i++)
      streams[i] = new TcpAddress2(endpoints[i], reuseAddr);
    return streams;
    }


  /**
   * Checks only for child elements; the name goes into the message and marks the attribute. In
   * logging mode a failed check is reported and parsing continues.
   */
  private void requireNoAttributes(final String name) throws ContextException
    {
    if (element.childCount() != 0)
      failAttribute(name, "Cannot have " + name + " attributes in non-empty element");
    }


  /**
   * An ip or ipp attribute marks an endpoint element, which must have no children. When both are
   * present, ip is the one named in any error, and getEndpoints later rejects the pair.
   */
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
    final java.lang.String host = element.getAttribute("host", null);
    final java.lang.String nodelay = element.getAttribute("nodelay", null);
    int delay;
    // Maps nodelay to flags: absent or empty gives 0, read 16, write 32, and both or either order
    // of read,write 48, which is 16 plus 32. In logging mode an unknown value is reported and
    // treated as 0.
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
      delay = 0;
      }
    // Here null means the element has no ip/ipp, no intercom and no children.
    ComponentMapper[] streams = getStreamsForElement(true);
    if (streams == null)
      if (host != null)
        {
        // With a host attribute, a default TCP listener on Address.ANY_ADDRESS is created, with
        // its port taken from new HostPort(80, host). Without host the result is empty, and no
        // HTTP address is produced.
        final int port = new HostPort(80, host).getPort();
        final HostPort2 endpoint = new HostPort2(Address.ANY_ADDRESS, port);
        final TcpAddress2 tcpAddress = new TcpAddress2(endpoint);
        streams = new ComponentMapper[]
          { tcpAddress };
        }
      else
        streams = new ComponentMapper[0];
    // Each stream becomes one HttpAddress, and all of them share root, host and the delay flags.
    final HttpAddress[] httpAddresses = new HttpAddress[streams.length];
    for (int i1 = 0; i1 < streams.length; i1++)
      {
      httpAddresses[i1] = new HttpAddress(streams[i1], root, host, delay);
      }
    return httpAddresses;
    }


  private ComponentMapper[] applyPrefix(final ComponentMapper[] streams) throws ContextException
    {
    final int prefix;
    // "*" selects 99999. Any other value must be an integer from -32768 to 65535, or exactly
    // 99999: 70000 is rejected, -1 is accepted. Streams are rewrapped in ConnectMessage in place,
    // so the array passed in is changed and returned.
    if ("*".equals(element.getAttribute("prefix", "")))
      prefix = 99999;
    else
      {
      prefix = AttributeParser.requireInt(element, "prefix");
      if ((prefix > 65535 || prefix < -32768) && prefix != 99999)
        throw new ContextException(element, "prefix", "Prefix out of range");
      }
    for (int i1 = 0; i1 < streams.length; i1++)
      {
      streams[i1] = new ConnectMessage(prefix, streams[i1]);
      }
    return streams;
    }


  private AbstractMessage[] applyDatagramPrefix(final AbstractMessage[] datagrams) throws ContextException
    {
    // The prefix defaults to -1. Zero and negative values pass, while anything above zero, such as
    // 5, is rejected.
    final int prefix = AttributeParser.getInt(element, "prefix", -1);
    if (prefix > 0)
      throw new ContextException(element, "prefix", "Prefix must be negative");
    for (int i1 = 0; i1 < datagrams.length; i1++)
      {
      datagrams[i1] = new SocksEncodedRoute(prefix, datagrams[i1]);
      }
    return datagrams;
    }


  private AbstractMessage[] applyOctoport(final AbstractMessage[] datagrams) throws ContextException
    {
    final int port;
    // "*" selects 99999; otherwise octoport is a required integer with no range check here. The
    // array is rewrapped in place.
    if ("*".equals(element.getAttribute("octoport", "")))
      port = 99999;
    else
      port = AttributeParser.requireInt(element, "octoport");
    for (int i1 = 0; i1 < datagrams.length; i1++)
      {
      datagrams[i1] = new OctogramEndpoint(port, (Host) datagrams[i1]);
      }
    return datagrams;
    }


  private HostPort2[] getEndpoints() throws ContextException
    {
    if (element.hasAttribute("ip"))
      {
      final Address ip = AttributeParser.requireAddress(element, "ip");
      if (element.hasAttribute("ipp"))
        throw new ContextException(element, "Has both ipp and ip attributes");
      final java.lang.String ports = element.resolveEntity("port");
      final String[] nums = StringUtil.split(ports, ',', false);
      final HostPort2[] endpoints = new HostPort2[nums.length];
      for (int i = 0; i < nums.length; i++)
        try
          {
          endpoints[i] = new HostPort2(ip, AttributeParser.parseInt(nums[i]));
          }
        catch (final ContextException h1)
          {
          throw new ContextException(element, h1.getMessage());
          }
      return endpoints;
      }
    else if (element.hasAttribute("ipp"))
      {
      // ipp carries host and port together and gives exactly one endpoint.
      final HostPort2 ipPort = AttributeParser.requireHostPort(element, "ipp");
      final HostPort2[] endpoints = new HostPort2[]
        { ipPort };
      return endpoints;
      }
    else
      {
      throw new ContextException(element, "Must have ip or ipp attribute");
      }
    }
  }
