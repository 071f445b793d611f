package prirono;

import prirono.collections.util.IIterator;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.xml.XmlNodeBase;

/**
 * This class selects the ip address of the prirono proxy examination server
 * that will be used for timing a (TCP) connection to a proxy server.
 * 
 * The proxy examination servers will be chosen from an already obtained list
 * from the {@link prirono.client.InitialHttpReply} object. If no list of possible
 * proxy examination servers is obtained from the InitialHttpReply a DNS lookup
 * of the 'proxyexam' address will be performed.
 */
public final class ProxyExamServerSelector extends prirono.syncexec2.TimedOperation {

    private static boolean debugEnabled() {
        return ProxyExaminer.isDebugMode();
    }
    
    /** Keeps track of the already inspected prirono proxy examine servers. */
    private final prirono.collections.util.InsertionOrderSet examinedServers =
        new prirono.collections.util.InsertionOrderSet(); 

    /** The examiner handed to each proxy connector. */
    private final ProxyExaminer examiner;

    /** The selected proxy examination server. */
     private Address selectedServer;

    private ServerSelection serverSelection;
   
    /**
     * The total attempt count to time the proxy examination servers.
	 */
	int attemptCount;
   
    /**
	 * Holds possible addresses for the proxy examination servers.
	 */
	private Address[] candidateServers;

    /**
	 * Holds the index for the next entry
	 * in the {@link #candidateServers} to try to connect to.
	 */
	private int nextCandidateIndex;

    /**
	 * Creates a new selector for prirono proxy examine servers.
	 */
    public ProxyExamServerSelector(final SyncTSComponent component,
                                 final ProxyExaminer examiner) {
        super(component);

        if (debugEnabled()) {
            Log.log("ServerSelector(comp, examiner)", 15, "pe.SerSel");
        }
   
        this.examiner = examiner;
    }
    
	/**
	 * Either uses the proxy examination server ip addresses of the initial
	 * http reply or looks up the 'proxyexam' server.
	 */
	@Override protected void doStart() {
        // The whole selection, including any DNS fallback and connection attempts, is bounded by
        // this 35 second timeout.
        scheduleTimeout(35000);
       
		// Consider using candidate ip addresses received with the
		// initial http reply.
		XmlNodeBase initialReply = prirono.client.InitialHttpReply.fromRegistryXml(
                component.getEnvironment());
    
        if (initialReply != null) {
			prirono.collections.util.CircularArrayList serverIps = new prirono.collections.util.CircularArrayList();
			for (IIterator itr = initialReply.getChildren().iterator();
				 itr.hasNext();) {
				try {
					serverIps.add(new Address(((XmlNodeBase) itr.next()).resolveEntity("ip")));
				} catch (prirono.util.ContextException ce) {
					Log.log(ce, "" + ce, 138, "pe.SerSel");
                }
			}

			// Entries whose "ip" could not be resolved were logged and skipped, so an empty list
			// here means no usable address and selection falls through to DNS.
			if (serverIps.isEmpty()) {
                Log.log("Failed to get proxy exam server ip from " +
                        "InitialHttpReply. Trying DNS.", 15, "pe.SerSel");
            } else {
				candidateServers = new Address[serverIps.size()];
				serverIps.keys(candidateServers);
				// Shuffling spreads clients over the listed servers instead of every client trying
				// them in the same order.
				prirono.util.ArrayUtil.shuffle(candidateServers);

                Log.log("InitialHttpReply.getProxyExamServers: " +
                        prirono.util.StringUtil.arrayToString(candidateServers), 15,
                        "pe.SerSel");
       
                // candidateServers is now non-null, so the DNS fallback below is skipped.
                tryNextGroup();
            }
		} else {
            Log.log("InitialHttpReply.getProxyExamServers: Got no " +
                    "proxy servers (null)", 15, "pe.SerSel");
        }
      
		// Did not receive any possible proxy examination server ip addresses.
		if (candidateServers == null) {
			// Fall back to a DNS lookup of the proxyexam server.
			String proxyexam = component.getEnvironment().getOverrideHost(
				"proxyexam", false, false);
			
            // Lookup of the ip address for the 'proxyexam' domain name.
            final prirono.syncexec2.DnsLookup dnsLookup =
                new prirono.syncexec2.DnsLookup(component, proxyexam);
		    // The lookup is added as a child before it starts, and its close handler is bound
		    // before start, so its result is always routed to DnsLookupTask.
		    addChild(dnsLookup);
			DnsLookupTask nextHandler = new DnsLookupTask(this, dnsLookup, proxyexam);
			dnsLookup.addCloseHandler(nextHandler);
		
			dnsLookup.start();
			
            // Wait only 30 seconds for the DNS lookup reply.
            dnsLookup.scheduleTimeout(30000);
		}
		
        // The log handler is attached only when debug mode is already on at start.
        if (debugEnabled()) {
		    addRunnable(new ServerSelectorLogTask(this));
        }
	}
	
	/**
	 * Starts to connect to the next group of up to three servers in
     * {@link #candidateServers} that have not been examined yet.
	 */
	private void tryNextGroup() {
       
		// Groups are consecutive slices of at most three entries; with five candidates the groups
		// are [0,3) and then [3,5).
		int first = this.nextCandidateIndex;
		// The field is advanced before any connection starts, so a later call continues after this
		// group even if this one fails.
		int last = (this.nextCandidateIndex = Math.min(first + 3, candidateServers.length));
        
        // An equal bound means the array is used up; this also covers an empty array on the first
        // call.
        if (first == last) {
            // We have tried all potential servers known to us.
            Log.log("There are no more potential proxy examination servers " +
                    "we can try to connect to, so we fail.", 15, "pe.SerSel");
            complete(40121);
            return;
        }
      
		// A later group only runs after an earlier group failed, so debug output is switched on
		// for the retries.
		if (first != 0) {
			// Enable debugging when the first group did not succeed.
			ProxyExaminer.enableDebugMode();
        }
        Log.log(
            "Selects new group of " + (last - first)
                + " proxy examination servers to try connect to.", 15, "pe.SerSel");
        
		for (int j = first; j < last; ++j) {
            final Address address = candidateServers[j];

			// Duplicate addresses are skipped and do not count as attempts.
			if (examinedServers.containsKey(address)) {
				if (debugEnabled()) {
                    Log.log("The ip address " + address + " has already been found.",
                            15, "pe.SerSel");
                }
			} else {
				Log.log("The " + address + " should host a " +
                        "proxy examination server. Tries to connect.",
                        15, "pe.SerSel");

                attemptCount++;

				final ProxyConnector proxyexam =
					new ProxyConnector(this.component, this.examiner, address);
				// The address is recorded before the connector starts so that a duplicate later in
				// the same group is skipped.
				this.examinedServers.add(address);
				
				addChild(proxyexam);
                final ProxySelectTask connectHandler =
                    new ProxySelectTask(this, proxyexam, address);
                proxyexam.addRunnable(connectHandler);

				proxyexam.start();
            }
        }
	}

	/**
	 * Gives access to the selected server. It will assert if the ServerSelector
     * has not selected a prirono proxy examine server.
     * @return the selected proxy examine server.
	 */
	Address getSelectedServer() {
		// Callers must only ask after a server has been selected.
		if (this.selectedServer == null) {
			Assert.check(false, "prirono.proxy3.examclient.ServerSelector.java(ServerSelector.java:173)");
        }

        return this.selectedServer;
    }

    static void setAddresses(ProxyExamServerSelector selector, Address[] addresses) {
        selector.candidateServers = addresses;
    }

    static Address[] getAddresses(ProxyExamServerSelector selector) {
        return selector.candidateServers;
    }

    static void setSelectedServer(ProxyExamServerSelector selector, Address server) {
        selector.selectedServer = server;
    }

    static void proceed(ProxyExamServerSelector selector) {
        selector.tryNextGroup();
    }

    static void fail(ProxyExamServerSelector selector, int code) {
        selector.complete(code);
    }

	/**
	 * The selected server, or null while none is selected.
	 */
	static Address getSelectedServerOf(ProxyExamServerSelector selector) {
		return selector.selectedServer;
	}
}
