/*
 * Holds one client's identity and serializes it into a ByteArray as a type-5 record whose 4-byte
 * length field is filled in after the body is written. The log id, client id, type and version are
 * fixed at construction, while ip and number change later through their setters.
 */
package prirono;

import prirono.util.ByteArray;

public final class ClientInfo implements Metrics {
    public final long logID;
    public final String clientID;
    public final String type;
    public final String version;
    public HostPort2 ip;
    public long number;

    public ClientInfo(final long logID, final String clientID, final String type, final String version) {
	this.ip = HostPort2.NONE;
	this.number = 0L;
	this.logID = logID;
	this.clientID = clientID;
	this.type = type;
	this.version = version;
    }

    @Override
    public String toString() {
	return "ClientInfo:logID=" + this.logID + ",ID=" + this.clientID + ",ip=" + this.ip + ",nr=" + this.number + ",type=" + this.type + ",version=" + this.version;
    }

    public int write(final ByteArray buffer, final long dummy) {
	// marker sums the return value of every write, the type and placeholder included, and that sum
	// is stored into the placeholder and returned; length is the placeholder's offset, the buffer
	// size after writing it minus its 4 bytes.
	int marker = buffer.writeShort(5);
	marker += buffer.writeInt(0);
	final int length = -4 + buffer.size3();
	marker += buffer.writeLong(this.logID);
	marker += buffer.writeString(this.clientID);
	marker += buffer.writeLong(this.number);
	marker += buffer.writePacket(this.ip);
	marker += buffer.writeString(this.type);
	marker += buffer.writeString(this.version);
	buffer.setInt(length, marker);
	return marker;
    }

    /**
     * Matches the type code that write emits first.
     */
    public short getType() {
	return 5;
    }

    public int getFlags() {
	return 15;
    }

    public void setIp(final HostPort2 ip) {
	// A null or NONE address leaves the earlier address in place, so a later missing address does
	// not erase a known one.
	if (ip != null && !ip.isSameAs(HostPort2.NONE)) {
	    this.ip = ip;
	}
    }

    public void setNumber(final long number) {
	this.number = number;
    }
}
