/*
 * Socket filter whose accepts passes only UdpEndpoint nodes, whatever the id or mask.
 */
package prirono;

public class TypedPacketFilter extends SocketFilter {

	TypedPacketFilter( String id, int mask ) {
		super( id, mask, null );
	}

	@Override
    public boolean accepts ( ConfigNode endpoint ) {
		return endpoint instanceof UdpEndpoint;
	}
}
