package prirono;

public class ResolveTask implements Runnable {
    final HostLookup outer;

    ResolveTask(HostLookup lookup) {
        outer = lookup;
    }

    /**
     * Starts a lookup for each host not yet seen, then resolves any answer that is available at
     * once.
     */
    public void run() {
        if (!HostLookup.getManager(outer).isRunning()) return;
        HostLookup.setPending(outer, 0);
        for (int i = 0; i < HostLookup.getHosts(outer).length; i++) {
            final DnsResolver resolver;
            // putWeak returning null marks a host as new; repeated hosts get no second resolver.
            if (HostLookup.getSeen(outer).putWeak(HostLookup.getHosts(outer)[i], null) == null) {
                resolver = HostLookup.getManager(outer).resolverFor(HostLookup.getHosts(outer)[i]);
                HostLookup.getResolvers(outer)[i] = resolver;
                HostLookup.setPending(outer, HostLookup.getPending(outer) + 1);
            }
        }

        for (int i = 0; i < HostLookup.getHosts(outer).length; i++) {
            if (HostLookup.getResolvers(outer)[i] != null) {
                final TimedNode node = HostLookup.getResolvers(outer)[i].resolve(outer);
                if (node != null) HostLookup.deliver(outer, HostLookup.getHosts(outer)[i], node, false);
            }
        }

        // With nothing pending the result is flushed now, otherwise the manager goes on waiting.
        if (HostLookup.getPending(outer) == 0) outer.scheduler.post(new LogFlushTask(this));
        else
            HostLookup.getManager(outer).proceed();
    }

    static HostLookup getOuter(ResolveTask task) {
        return task.outer;
    }
}
