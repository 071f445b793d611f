/*
 * Describes one way of reaching a peer. It is either a leaf of transport flags with an optional
 * proxy, or a group of child options. getCost ranks options, and a group costs as much as its
 * cheapest child. expandTo gives one option per slot, and toString renders either form.
 */
package prirono;

/**
 * Options describing how a connection may be made: directly, over HTTP
 * variants or through a proxy.
 *
 */
public final class ConnectOptions
{
	/**
	 * Built with the group constructor and a null array, so it is a leaf with all transport flags
	 * on, no proxy and cost 0.
	 */
	public static final ConnectOptions DIRECT = new ConnectOptions(null);
	public final boolean pureTcp;
	public final boolean http10;
	public final boolean http11;
	public final boolean delayAllowed;
	public final boolean proxyTunnel;
	public final boolean httpProxy;
	public final prirono.platform2.SessionProvider auth;
	public final HostPort2 proxyHost;
	public final TcpAddress2 localAddress;

	/**
	 * Null for a leaf; a group keeps the group constructor's defaults in every other field.
	 */
	final ConnectOptions[] children;

	/**
	 * A group returns its own array and asserts that count matches its length. A leaf must be
	 * DIRECT, which fills a new array with count references to itself.
	 */
	public final ConnectOptions[] expandTo(int count)
	{
		if (this.children != null)
		{
			if (count != this.children.length)
			{
				Assert.check(false,
						"prirono.proxy3.examclient.ProxyConnectInfo3.java(ProxyConnectInfo3.java:95)");
			}
			return this.children;
		}
		if (this != DIRECT)
		{
			Assert.check(false,
					"prirono.proxy3.examclient.ProxyConnectInfo3.java(ProxyConnectInfo3.java:98)");
		}
		ConnectOptions[] conns = new ConnectOptions[count];
		for (int i = 0; i < count; i++)
			conns[i] = this;
		return conns;
	}

	/**
	 * The minimum starts at 9999, skips null children and stops early at 0. An authenticated HTTP
	 * proxy (75) and a tunnel (20) give 20.
	 */
	public int getCost()
	{
		if (this.children != null)
		{
			int cost = 9999;
			ConnectOptions[] arrconnectOptions = this.children;
			int n = arrconnectOptions.length;
			int n2 = 0;
			while (n2 < n)
			{
				ConnectOptions sub = arrconnectOptions[n2];
				if (sub != null)
				{
					cost = Math.min(cost, sub.getCost());
					if (cost == 0)
						return cost;
				}
				++n2;
			}
			return cost;
		}
		// Checked before httpProxy, so a leaf with both flags costs 20.
		if (this.proxyTunnel)
			return 15 + 5;
		if (this.httpProxy)
		{
			if (this.auth != null)
				return 25 + 25 + 25;
			return 25 + 25;
		}
		return 0;
	}

	public boolean needsProxy()
	{
		if (this.proxyTunnel || this.httpProxy)
			return true;
		return false;
	}

	public ConnectOptions(boolean pureTcp, boolean http10, boolean http11,
			boolean delayAllowed, boolean proxyTunnel, boolean httpProxy,
			boolean auth, HostPort2 proxyHost)
	{
		this.pureTcp = pureTcp;
		this.http10 = http10;
		this.http11 = http11;
		this.delayAllowed = delayAllowed;
		this.proxyTunnel = proxyTunnel;
		this.httpProxy = httpProxy;
		// The auth flag becomes the platform instance as session provider, or null.
		this.auth = auth ? prirono.platform2.Platform
				.getInstance() : null;
		this.proxyHost = proxyHost;
		this.localAddress = null;
		this.children = null;
		// A tunnel or HTTP proxy leaf must be given a proxy host.
		if (this.needsProxy() && proxyHost == null)
		{
			Assert.check(false, "prirono.proxy3.examclient.ProxyConnectInfo3.java(ProxyConnectInfo3.java:147)");
		}
	}

	ConnectOptions(ConnectOptions[] children)
	{
		this.pureTcp = true;
		this.http10 = true;
		this.http11 = true;
		this.delayAllowed = true;
		this.proxyTunnel = false;
		this.httpProxy = false;
		this.auth = null;
		this.proxyHost = null;
		this.localAddress = null;
		this.children = children;
	}

	@Override
	public String toString()
	{
		if (this == DIRECT)
			return "direct";
		prirono.util.CharArrayBuilder sb = new prirono.util.CharArrayBuilder();
		if (this.children != null)
		{
			ConnectOptions[] arrconnectOptions = this.children;
			int n = arrconnectOptions.length;
			int n2 = 0;
			do
			{
				if (n2 >= n)
				{
					sb.appendChar2(']');
					return sb.toString();
				}
				ConnectOptions co = arrconnectOptions[n2];
				// The builder's emptiness tells the first child, prefixed '[', from later ones,
				// prefixed ','.
				sb.appendChar2(sb.isEmpty() ? '[' : ',').appendObject(co);
				++n2;
			} while (true);
		}
		if (this.pureTcp)
			sb.appendText("/pureTcp");
		if (this.http10)
			sb.appendText("/http10");
		if (this.http11)
			sb.appendText("/http11");
		if (!this.delayAllowed)
			sb.appendText("/delay");
		if (this.auth != null)
			sb.appendText("/auth");
		if (this.proxyTunnel)
			sb.appendText("/proxytunnel:" + this.proxyHost);
		if (this.httpProxy)
			sb.appendText("/httpproxy:" + this.proxyHost);
		if (this.localAddress != null)
			sb.appendText("/local:" + this.localAddress);
		if (sb.getLength() == 0)
			return "noconnection";
		// Every part starts with '/', so the first one is dropped; pureTcp and http11 give
		// "pureTcp/http11".
		return sb.toString().substring(1);
	}
}
