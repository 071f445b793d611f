package prirono;

import java.io.IOException;
import java.net.SocketException;

/**
 * Stream socket operations; the socket option setters and connectTo throw on socket errors.
 */
public abstract interface Selector2 extends Action
{
	public abstract TaskHandle openStream(AbstractCollectionProvider paramAbstractCollectionProvider);
	public abstract void setNoDelay(boolean paramBoolean)
			throws IOException;
	public abstract void connectTo(HostPort2 paramServerAddress)
			throws IOException;
	public abstract void setKeepAlive(boolean paramBoolean)
			throws SocketException;
	public abstract HostPort2 getRemoteAddress();
	public abstract void run();
}
