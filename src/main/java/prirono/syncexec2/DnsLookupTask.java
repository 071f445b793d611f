/*
 * Resolves each host name held by a DnsOperation and stores the resolved address array under that
 * host in the owner's result map. The lookups run one after another inside createRequest, the
 * BlockingOperation hook.
 */
package prirono.syncexec2;

import java.net.UnknownHostException;

import prirono.Address;
import prirono.Assert;
import prirono.IpAddress;
import prirono.Log;
import prirono.collections.util.IIterator;

public class DnsLookupTask extends BlockingOperation {

    final DnsOperation owner;

    DnsLookupTask(DnsOperation owner, SyncTSComponent component, String info) {
        super(component, info);

        this.owner = owner;
    }

    /**
     * Resolves every host of the owner and stores the addresses in the owner's result map.
     */
    @Override
    protected CompletionResult createRequest() {

        IIterator i = DnsOperation.getHosts(owner).iterator();
        while (i.hasNext()){
            String host = (String) i.next();
            try {
                prirono.Address[] addressesName = IpAddress.lookup(host);
                Assert.notNull(addressesName, "Null for " + host);
                // A lookup must give a non-empty array with a non-null first entry; the checks
                // report through Assert.
                if (!(addressesName.length > 0))     Assert.expect(false, "prirono.syncexec2.operations.OperationDNS.java(OperationDNS.java:148)");
                if (!(addressesName[0] != null))     Assert.expect(false, "prirono.syncexec2.operations.OperationDNS.java(OperationDNS.java:149)");
                DnsOperation.getResults(this.owner).put(host, addressesName);
            } catch (UnknownHostException e) {
                Log.log("Could not lookup " + host + ": " + e, 15, "DNSlookup");
            }
        }

        // DONE is returned even if every lookup failed; the results map shows which hosts
        // resolved.
        return Outcome.DONE;
    }



}
