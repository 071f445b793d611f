/*
 * Loads the sslkey and sslcertificate children of an sslconfig element into two maps keyed by
 * alias. From one key alias and a comma-separated list of trust aliases, it builds an accepting
 * SSL context. When the static instance holds a different factory, requests are forwarded to that
 * factory.
 */
package prirono;

import java.io.IOException;

import javax.net.ssl.SSLContext;

import prirono.collections.util.CharTokenizer;
import prirono.collections.util.CircularArrayList;
import prirono.collections.util.HashMap;
import prirono.collections.util.IIterator;
import prirono.util.ContextException;
import prirono.util.StringUtil;
import prirono.util.xml.XmlNodeBase;

/**
 * Builds SSL contexts from the key and trust entries of the ssl configuration.
 */
public final class SslContextFactory {
    private static SslContextFactory instance;

    /**
     * map from token to config node
     */
    @SuppressWarnings("rawtypes")
    private final HashMap keyConfigs = new HashMap();

    @SuppressWarnings("rawtypes")
    private final HashMap trustConfigs = new HashMap();

    public SslContextFactory(XmlNodeBase config) throws ContextException {
        loadConfig(config);
    }

    public SSLContext getAcceptingSSLContext(SslAddress srvr) throws IOException {
        // Forwarding happens only when instance is non-null and is another object; otherwise this
        // factory's own maps are used.
        if (instance != null && instance != this)
            return instance.getAcceptingSSLContext(srvr);

        XmlNodeBase key = (XmlNodeBase) keyConfigs.get(srvr.keyAlias);
        if (key == null) {
            Log.log((new StringBuilder()).append("getAcceptingSSLContext: key token ").append(srvr.keyAlias).append(
                    " not found in ").append(srvr).toString(), 12, "OctoSSLCf");
            // An unknown key alias is logged and yields null rather than an exception.
            return null;
        }
        CircularArrayList trusts = new CircularArrayList(4);
        // Each comma-separated token must name a trust entry, so 'a,b' needs both 'a' and 'b'; a
        // single unknown token makes the whole call return null.
        CharTokenizer tok = new CharTokenizer(srvr.trustAliases, ',');
        while (tok.hasMoreTokens()) {
            String s = tok.nextToken();
            XmlNodeBase x = (XmlNodeBase) trustConfigs.get(s);
            if (x == null) {
                Log.log((new StringBuilder()).append("getAcceptingSSLContext: trust token ").append(s)
                        .append(" not found in").append(srvr).toString(), 12, "OctoSSLCf");
                return null;
            }
            trusts.add(x);
        }
        Log.log((new StringBuilder()).append("accept: key(").append(srvr.keyAlias).append("): ").append(key).append(
                ", trust(").append(srvr.trustAliases).append("): ").append(StringUtil.collectionToString(trusts))
                .toString(), 15, "OctoSSLCf");
        return SslUtil.createSslContext(key, trusts);
    }

    private void loadConfig(XmlNodeBase config) throws ContextException {
        // Clearing first means a config without sslconfig leaves both maps empty.
        keyConfigs.clear();
        trustConfigs.clear();

        XmlNodeBase ssl = config.findChild("sslconfig", null);
        if (ssl == null)
            return;
        IIterator keys = ssl.getChildrenNamed("sslkey").rawIterator();
        while (keys.hasNext()) {
            XmlNodeBase x = (XmlNodeBase) keys.next();
            String alias = x.resolveEntityOrDefault("alias", null);
            // Entries without an alias attribute are skipped.
            if (alias == null)
                continue;
            Log.log((new StringBuilder()).append("Adding key ").append(alias).append(": ").append(x).toString(), 15,
                    "OctoSSLCf");
            // put returns the previous value, so a second entry with the same alias raises
            // ContextException; by then the later entry has already replaced the first in the map.
            if (keyConfigs.put(alias, x) != null)
                throw new ContextException(config, (new StringBuilder()).append("Key ").append(alias).append(
                        " defined twice.").toString());
        }

        IIterator certs = ssl.getChildrenNamed("sslcertificate").rawIterator();
        while (certs.hasNext()) {
            XmlNodeBase x = (XmlNodeBase) certs.next();
            String alias = x.resolveEntityOrDefault("alias", null);
            if (alias == null)
                continue;
            Log.log((new StringBuilder()).append("Adding trust ").append(alias).append(": ").append(x).toString(), 15,
                    "OctoSSLCf");
            // Trust aliases follow the same duplicate rule in their own map, so a key and a trust
            // may share an alias.
            if (trustConfigs.put(alias, x) != null)
                throw new ContextException(config,
                        (new StringBuilder()).append("\nTrust ").append(alias).append(" defined twice.").toString());
        }
    }

}
