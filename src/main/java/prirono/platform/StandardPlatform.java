/*
 * Platform base that writes exception stack traces into a TextAppender and builds socket
 * factories. It makes a TCP handler factory around a new Dispatcher and a UDP stream factory
 * around a SocketConnector for the given parameters.
 */
package prirono.platform;

import java.io.PrintWriter;

import prirono.ConnectionFactory;
import prirono.SocketConnector;
import prirono.StreamFactory;
import prirono.TcpSocketFactory;
import prirono.UdpSocketFactory;
import prirono.Dispatcher;
import prirono.util.AppendableWriter;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNodeBase;

public class StandardPlatform extends Platform
{
	public final void logException(TextAppender builder, Throwable error)
	{
		PrintWriter out = new PrintWriter(new AppendableWriter(builder), false);
		error.printStackTrace(out);
		// Autoflush is off, so this flush is what moves the trace into the builder.
		out.flush();
	}
	
	public final StreamFactory createHandler()
	{
		return new TcpSocketFactory(new Dispatcher());
	}
	
	public final ConnectionFactory createStream(XmlNodeBase param,
			int p)
	{
		return new UdpSocketFactory(new SocketConnector(param, p));
	}
}
