/*
 * Carries one logical connection over a shared XmlExchange. Nodes produced locally go through
 * processNode, which stamps each with the connection id and sends it on the exchange. Nodes from
 * the peer enter receive and are passed on with send. Three flags hold the handshake: the first
 * non-status outgoing message must be open, the first non-status incoming one must be isopen, and
 * a close ends the exchange. Opening adds this object as a preventor, which is removed again on an
 * incoming close or in shutdown.
 */
package prirono.client;

import prirono.Assert;
import prirono.Log;
import prirono.util.ContextException;
import prirono.util.xml.XmlNode;

public final class XmlConnect extends AbstractXmlSession implements Session
{
	private XmlExchange connection;
	private String connectionId;
	private String connectionType;
	private boolean opened;
	private boolean closed;
	private boolean receivedIsOpen;

	public XmlConnect(XmlExchange connection, String connectionType,
			String connectionId)
	{
		super(connection.getComponent());
		
		this.opened = false;
		this.closed = false;
		this.receivedIsOpen = false;
		
		this.connection = connection;
		this.connectionId = connectionId;
		this.connectionType = connectionType;
		
		this.addCompletionRunnable(new ClosePendingTask(this, connectionId, connection));
		this.addRunnable(new UnregisterTask(this, connection, connectionId));
	}

	@Override
	protected void processNode(XmlNode node) throws ContextException
	{
		String command = node.resolveEntityOrDefault("cmd", null);
		if ("close".equals(command))
		{
			throw new ContextException(node, "User should not send close messages");
		}
		boolean equals = "open".equals(command);
		if (command != null && !command.startsWith("status"))
		{
			// A non-status outgoing command must be open exactly while nothing is opened yet. With
			// opened false, a data command gives false == false and throws; with opened true, a
			// second open throws the same way. Nodes without cmd skip the check.
			if (equals == this.opened)
			{
				throw new ContextException(node, (new StringBuilder()).append(
						"An open message must be sent as the first message only; we were about to send an unexpected ")
						.append(command).append(" message to peer").toString());
			}
		}
		if (equals)
		{
			node.setAttribute("type", this.connectionType);
			this.opened = true;
			Assert.isTrue(this.addPreventor(this),
					"prirono.client.xml.exchange.XmlConnect.java(XmlConnect.java:79)");
		}
		node.setAttribute("id", (new StringBuilder()).append(this.connectionId).toString());
		this.connection.sendNode(node);
	}

	public void shutdown()
	{
		if (!isShutdown())
		{
			Assert.check(false, "prirono.client.xml.exchange.XmlConnect.java(XmlConnect.java:89)");
		}
		if (this.opened && !this.closed)
		{
			this.closed = true;
			this.removePreventor(this);
		}
	}

	public void receive(XmlNode node)
	{
		if (this.closed)
		{
			Log.log("We received a packet from remote after a close", 10, "xmlcon");
			return;
		}
		String command = node.resolveEntityOrDefault("cmd", null);
		if ("close".equals(command))
		{
			this.closed = true;
			if (!isShutdown())
			{
				// finish is skipped once shut down, and the preventor is removed only if an open
				// added it.
				this.finish(Problem.fromXml(node, true));
			}
			if (this.opened)
			{
				this.removePreventor(this);
			}
			return;
		}
		if (command != null && !command.startsWith("status"))
		{
			boolean equals = "isopen".equals(command);
			// The same exactly-once rule applies to an incoming isopen, but a violation ends the
			// session with a protocol error instead of throwing, and the node is not forwarded.
			if (equals == this.receivedIsOpen)
			{
				this.finish(ProblemFactory.protocolError((new StringBuilder()).append(
						"We expect to receive an isopen message exacly once; we received unexpected message ")
						.append(command).append(" from peer").toString()));
				return;
			}
			this.receivedIsOpen = true;
		}
		this.send(node);
	}

	@Override
	public String toString()
	{
		return this.connectionId;
	}
	
	static boolean isOpened(final XmlConnect xmlConnect)
	{
		return xmlConnect.opened;
	}
}
