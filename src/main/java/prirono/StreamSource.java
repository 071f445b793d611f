/*
 * Selectable source that opens stream connection requests, can be bound to a local address with
 * address reuse set, and reports its address.
 */
package prirono;

import java.io.IOException;

public interface StreamSource extends Selector2
{
    ConnectionRequest openStream()
        throws
            IOException;

    void bind(HostPort2 local) throws IOException;

    void setReuseAddress(boolean reuse);

    HostPort2 getAddress();
}
