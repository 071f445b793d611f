/*
 * Applies a hostname resolver's outcome to an HTTP operation, unless that operation is already
 * shut down. When the name is resolved, the addresses for the operation's hostname and their count
 * are stored on it. Otherwise the attempt is completed with a status code.
 */
package prirono.syncexec2;

import prirono.ConnectionList;
import prirono.HttpAddress;

public class ResolveTask implements Runnable {
    final HttpOperation target;
    private final HostResolver hostnameResolver;

    ResolveTask(HttpOperation target,
                HostResolver resolver)
    {
        this.target = target;
        this.hostnameResolver = resolver;
    }

    public void run() {
        if (target.isShutdown()) { return; }
        if (hostnameResolver.isResolved()) {

            HttpAddress[] addresses =
                HttpAddress.fromResolver(hostnameResolver, HttpOperation.hostnameOf(target));

            target.addresses = ConnectionList.ofArray(addresses);
            target.setAddressCount(target.addresses.size());
        } else {
            HttpOperation.attemptCompleted(target, 40017);
        }
    }
}
