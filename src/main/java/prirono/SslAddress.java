package prirono;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import prirono.collections.util.CircularList;
import prirono.collections.util.HashMap;
import prirono.collections.util.MapCollection;
import prirono.util.OctoBuffer;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNode;

/**
 * A stream address secured with SSL: the inner address carries the connection, and the SSL
 * handshake runs over it. Listening uses the key of the key alias and trusts the given aliases.
 */
public final class SslAddress extends ComponentMapper {

    /** The address that carries the connection. */
    final ComponentMapper inner;

    /** The alias of the key a listener presents. */
    final String keyAlias;

    /** The comma separated aliases of the trusted certificates. */
    final String trustAliases;

    SslAddress(ComponentMapper inner, String keyAlias, String trustAliases) {
        this(inner, keyAlias, trustAliases, null);
    }

    private SslAddress(ComponentMapper inner, String keyAlias, String trustAliases, MapCollection properties) {
        super(properties);
        this.inner = inner;
        this.keyAlias = keyAlias;
        this.trustAliases = trustAliases;
    }

    /**
     * Listens on the inner address; the accepted streams are secured by the listener's key.
     */
    @Override
    public Listener createBase(SocketSystem system) {
        return inner.createBase(system);
    }

    @Override
    public ConnectingStream createSession(SocketSystem system, ConnectOptions options, OctoBuffer payload) {
        SSLContext context;
        try {
            context = SSLContext.getDefault();
        } catch (NoSuchAlgorithmException e) {
            Log.log(e, "No SSL context for " + this, 12, "socksys");
            context = null;
        }
        return new SslConnector(system, this, options, payload, context);
    }

    @Override
    public ComponentMapper withProperties(TransformContext context) {
        final ComponentMapper newInner = inner.withProperties(context);
        final MapCollection props = context.computeMap(this);
        if (newInner == inner && props == properties) return this;
        return new SslAddress(newInner, keyAlias, trustAliases, props);
    }

    @Override
    public ConfigNode getParent() {
        return inner;
    }

    /**
     * Ranks as the address the TLS session runs over.
     */
    @Override
    public int getPriority() {
        return inner.getPriority();
    }

    @Override
    public int getKind() {
        return inner.getKind();
    }

    @Override
    protected boolean isValidValue(Object o) {
        if (!(o instanceof SslAddress)) return false;
        final SslAddress other = (SslAddress) o;
        return inner.equals(other.inner) && keyAlias.equals(other.keyAlias) && trustAliases.equals(other.trustAliases);
    }

    @Override
    public int hashCode() {
        return inner.hashCode() ^ keyAlias.hashCode() ^ (trustAliases.hashCode() << 1) ^ 0x55a1;
    }

    @Override
    public ConfigNode withParameter(TransformContext context) {
        return withProperties(context);
    }

    @Override
    protected XmlNode fromMap(HashMap map) {
        map.put("keyAlias", keyAlias);
        if (trustAliases.length() != 0) map.put("trustAliases", trustAliases);
        final CircularList children = new CircularList();
        children.add(inner.toXmlNode());
        return new XmlNode("ssl", map, children);
    }

    public TextAppender renderTo(TextAppender target) {
        return target.appendText("ssl(").appendText(inner.toString()).appendChar(')');
    }
}
