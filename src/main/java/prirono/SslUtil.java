/*
 * Builds Java security objects from XML config nodes. It loads key stores and X.509 certificates
 * from the file each node's "file" entity names. It also assembles a TLS SSLContext from one
 * key-store node and a collection of trust nodes. Each trust node's certificate goes into an
 * in-memory trust store under a unique alias. Any failure while building the context is rethrown
 * as an IOException that keeps the message and stack trace.
 */
package prirono;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import prirono.collections.util.Collection;
import prirono.collections.util.IIterator;
import prirono.collections.util.InsertionOrderSet;
import prirono.util.ContextException;
import prirono.util.StringUtil;
import prirono.util.xml.XmlNodeBase;

public final class SslUtil {
    /**
     * Created lazily and shared by all callers; it is only assigned inside the class lock.
     */
    private static CertificateFactory certificateFactory;

    public static KeyStore loadKeyStore(InputStream source, char[] password, String type)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        // A null type defaults to JKS.
        KeyStore keyStore = KeyStore.getInstance(type == null ? "JKS" : type);
        keyStore.load(source, password);
        return keyStore;
    }

    public static KeyStore loadKeyStore(XmlNodeBase config)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, ContextException {
        // The password is used only when keyPassword is defined. A null password loads the store
        // without an integrity check, as KeyStore.load allows.
        char[] password = config.isKnownEntity("keyPassword") ? config.resolveEntity("keyPassword").toCharArray() : null;
        String keystoreType = config.resolveEntityOrDefault("storetype", null);
        // The stream is closed in finally even when loading throws.
        FileInputStream in = new FileInputStream(config.resolveEntity("file"));
        KeyStore keyStore;
        try {
            keyStore = loadKeyStore(in, password, keystoreType);
        } finally {
            in.close();
        }
        return keyStore;
    }


    private static KeyStore emptyKeyStore()
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore store = KeyStore.getInstance("JKS");
        // Loading with a null stream creates an empty store; a KeyStore must be loaded before
        // setCertificateEntry will accept entries.
        store.load(null, null);
        return store;
    }

    private static void initCertificateFactory() throws CertificateException {
        // Locking on the class means concurrent first calls create only one factory.
        synchronized (SslUtil.class) {
            if (certificateFactory == null)
                certificateFactory = CertificateFactory.getInstance("X.509");
        }
    }

    private static Certificate parseCertificate(InputStream x) throws CertificateException {
        initCertificateFactory();
        return certificateFactory.generateCertificate(x);
    }

    public static Certificate loadCertificate(XmlNodeBase x) throws CertificateException, IOException, ContextException {
        FileInputStream fileI = new FileInputStream(x.resolveEntity("file"));

        Certificate result;
        try {
            result = parseCertificate(fileI);
        } finally {
            fileI.close();
        }
        return result;
    }

    static SSLContext createSslContext(XmlNodeBase loadKeystore, Collection x)
            throws IOException {
        Log.log("getSSLContext(key:\n" + loadKeystore + "\ntrusts:\n" + StringUtil.keysToString(x), 15,
                 "SSLMisc");
        try {
            KeyManagerFactory keystoreManager = KeyManagerFactory.getInstance("SunX509");
            // The store is opened with the keyPassword entity, while the keys inside are recovered
            // with storePassword, which is empty when absent.
            keystoreManager.init(loadKeyStore(loadKeystore),
                                 loadKeystore.resolveEntityOrDefault("storePassword", "").toCharArray());
            TrustManagerFactory trustManager = TrustManagerFactory.getInstance("SunX509");
            KeyStore trustStore = emptyKeyStore();
            IIterator iterator = x.iterator();
            // Tracks aliases already used; a second use of an alias throws ContextException, which
            // the catch below turns into an IOException.
            InsertionOrderSet aliases = new InsertionOrderSet();
            while (iterator.hasNext()) {
                XmlNodeBase xmlNode = (XmlNodeBase)iterator.next();
                String loadedAlias = xmlNode.resolveEntity("alias");
                if (!aliases.add(loadedAlias))
                    throw new ContextException(xmlNode,
                                               "Alias " + loadedAlias + " used more than once");
                trustStore.setCertificateEntry(loadedAlias, loadCertificate(xmlNode));
                Log.log("ts.setCertificateEntry(" + xmlNode.resolveEntity("alias") + ", getCertificate(trust));", 15,
                        "SSLMisc");
            }
            trustManager.init(trustStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // A null SecureRandom makes the context use the platform default source.
            sslContext.init(keystoreManager.getKeyManagers(), trustManager.getTrustManagers(), null);
            Log.log("Protocol: " + sslContext.getProtocol(), 15, "SSLMisc");
            return sslContext;
        } catch (Exception ex) {
            IOException ioException = new IOException(ex.getMessage());
            ioException.setStackTrace(ex.getStackTrace());
            throw ioException;
        }
    }
}
