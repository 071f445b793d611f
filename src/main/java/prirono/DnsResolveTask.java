package prirono;

import prirono.collections.util.IIterator;
import prirono.syncexec2.DnsLookup;
import prirono.util.StringUtil;

/**
 * Invoked when a DNS lookup has finished. If it succeeds, the first three resolved addresses are
 * added to the cache and passed on to the listeners; if it fails, the error is logged.
 * */
public class DnsResolveTask implements Runnable {

   final ProxyFoundCallback owner;

   /** The DNS lookup that supplied the results. */
   private final DnsLookup lookup;

   /** The host and port that were looked up. */
   private final HostPort request;

   /**
    * Creates a DNS lookup result callback.
    * */
   /* package */  DnsResolveTask(final ProxyFoundCallback owner, final DnsLookup lookup, final HostPort request) {
      this.owner = owner;
      this.lookup = lookup;
      this.request = request;
   }

   /**
    * The DNS lookup is done.
    * */
   @Override public void run() {
      // Nothing is cached, delivered or counted once the reader is closed, so its pending count is
      // left as it stands.
      if (ProxyFoundCallback.getOwner(owner).isClosed()) { return; }

      if (lookup.isSuccess()) {
         final Address[] addresses = lookup.getAddresses();
         if(PollingReader.isTracing()) { Log.log("Resolved " + request.getHost() + " to " +
                                        StringUtil.arrayToString(addresses) + " (ignores all but first 3)", 15, "pe.LkpPrx");
         }
         // Only the first three addresses are used; a lookup that returns none adds nothing but
         // still counts down below.
         for (int i = 0; i < Math.min(3, addresses.length); i++) {
            final HostPort2 answer = new HostPort2(addresses[i], request.getPort());
            // Listeners hear only about addresses the cache newly accepted, so an answer already
            // cached is not announced twice.
            if (PollingReader.getCache(ProxyFoundCallback.getOwner(owner)).add(answer)) {
               for (IIterator iter = PollingReader.getListeners(ProxyFoundCallback.getOwner(owner)).elements(); iter.hasNext();) {
                  Callback cb = (Callback)iter.next();
                  cb.accept(answer);
               }
            }
         }

      } else {
         Log.log("DNS lookup of " + request + " failed: " + lookup.getError(), 15, "pe.LkpPrx");
      }

      // When no lookups are pending any more, the collected results are passed on.
      final PollingReader reader = ProxyFoundCallback.getOwner(owner);
      // This runs on success and on failure alike, so each finished lookup lowers the pending
      // count by exactly one.
      final int count = PollingReader.getPending(reader) - 1;
      PollingReader.setPending(reader,count);
      
      // Only the lookup that brings the count to zero delivers the collected results.
      if (count == 0) {
          PollingReader.deliver(ProxyFoundCallback.getOwner(owner), PollingReader.getResults(ProxyFoundCallback.getOwner(owner)));
      }
   }

}
