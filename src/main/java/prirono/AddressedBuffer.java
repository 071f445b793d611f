/*
 * Mutable holder that pairs a byte array with a used length and a host/port address. The address
 * stays a shared placeholder until setAddress replaces it.
 */
package prirono;

import prirono.util.Marker2;

public final class AddressedBuffer implements Marker2
{
	/**
	 * Shared placeholder built with port -1, so every new buffer starts with this same instance as
	 * its address.
	 */
	private static final HostPort2 EMPTY_ADDRESS = new HostPort2( 0, -1 ); 
	private byte[] data;
	/**
	 * Starts at 0 and is kept apart from data.length; setData leaves it unchanged.
	 */
	private int length;
	private HostPort2 address;
	
	public AddressedBuffer(byte[] buffer)
	{
		data = buffer;
		address = EMPTY_ADDRESS;
	}
	
	public void setAddress(HostPort2 fromRaw)
	{
		address = fromRaw;
	}

	public void setData(byte[] data2)
	{
		data = data2;			
	}
	
	public HostPort2 getAddress()
	{
		return address;
	}

	public int getLength()
	{
		return length;
	}
	
	public void setLength(int len)
	{
		length = len;		
	}

	

	public byte[] getData()
	{
		return data;
	}

	public String toString()
	{
		return new StringBuilder().append( "addr:" ).append( address ).append( " len:" ).append( length ).toString();
	}
}
