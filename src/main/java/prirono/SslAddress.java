package prirono;

import java.io.IOException;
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
     * Listens on the inner address; an SSL server with the context of the key and trust aliases
     * runs the handshake of each accepted stream before the listener gets it. Without that
     * context the listener fails with 40110.
     */
    @Override
    public Listener createBase(SocketSystem system) {
        SSLContext context = null;
        try {
            if (system.system.config.transport instanceof SslContextFactory)
                context = ((SslContextFactory) system.system.config.transport).getAcceptingSSLContext(this);
        } catch (IOException e) {
            Log.log(e, "No SSL context for " + this, 12, "socksys");
        }
        if (context == null) return Acceptor.listen(system, this, "no SSL context", 40110);
        final Acceptor result = new Acceptor(system, this);
        final Listener base = inner.createBase(system);
        base.setListener(new SslServer(system.component, context, result, toString()));
        result.attach(base, "ssl", false);
        return result;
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
