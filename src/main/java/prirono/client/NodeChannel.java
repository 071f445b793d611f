/*
 * Adds no members to NodeSink; XmlExchange, SocketSession and XmlSession use it as their
 * node-accepting type.
 */
package prirono.client;

public interface NodeChannel extends NodeSink
{
}
