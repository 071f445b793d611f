package prirono;

import prirono.util.xml.XmlNodeBase;

/** A source of server addresses together with the configuration they came from. */
public interface AddressSource {

   /** Returns the servers of this source. */
   public ProxyRule[] getServers();

   /** For diagnostics. */
   public XmlNodeBase getConfig();
}
