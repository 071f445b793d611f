package prirono;

import java.net.InetAddress;
import java.net.UnknownHostException;
import prirono.util.ArrayUtil;
import prirono.util.ContextException;

/**
*  Represents an IPv4 or IPv6 address. The byte-array holding the address
*  can either be copied or just referenced.
**/ 
public final class Address {
  static private final byte[] ZERO_V4_BYTES = new byte[4];
  static private final byte[] ZERO_V6_BYTES = new byte[16];
  public static final Address ANY_ADDRESS = new Address(ZERO_V4_BYTES); // Equivalent to 0.0.0.0
  public static final Address LOOPBACK = new Address(127, 0, 0, 1);
  public static final Address LOOPBACK_V6; static { byte[] a = new byte[16]; a[15]=1; LOOPBACK_V6 = new Address(a, false); }
  /** No address: the value of an address that is not known yet. */
  public static final Address NONE = null;
  protected final String text;
  protected final byte[] bytes;
  protected final int hash;
  /** Creates an address from its network-order bytes (4 or 16 of them).
   @param address4or6 The (network-order) bytes, i.e. 127, 0, 0, 1 for 127.0.0.1    @param copy Should we copy the input bytes?
  */
  public Address(byte[] address4or6, boolean copy) {
    if (address4or6.length!=4 && address4or6.length!=16) Assert.require(false, "Not an 4/16 byte OctoIP, but "+address4or6.length);
    if (isAllZero(address4or6)) // All-zero addresses share one constant array
      bytes = address4or6.length==4?ZERO_V4_BYTES:ZERO_V6_BYTES;
    else if (copy)
      bytes = address4or6.clone(); 
    else 
      bytes = address4or6;
    text = IpAddress.toAddressString(address4or6);
    hash = IpAddress.bytesToInt(address4or6);
  } 
  private boolean isAllZero(byte[] address) {
    for (int i=0 ; i<address.length ; i++) {
      if (address[i] != 0)
        return false;
    } 
    return true;
  } 
  /** Creates an address from a copy of the given bytes.
  */
  public Address(byte[] ip4) {
    this(ip4, true);
  } 
  public Address(int b0, int b1, int b2, int b3) {
    this(new byte[] {(byte)b0, (byte)b1, (byte)b2, (byte)b3},  false);
  } 
  public Address(InetAddress address) {
    this(address.getAddress(), false);
    inetAddress = address;
  } 
  public static Address resolve(String host) throws UnknownHostException {
    return IpAddress.getResolver().resolve(host)[0];
  }
  /** Makes an IP-address from a packed integer.
  */
  public Address(int address) {
    this(IpAddress.intToBytes(address), false);
  } 
  /** Makes an IP-address from its text form.    @throws ContextException If the String could not be parsed
  */
  public Address(String textual) throws ContextException {
    this(IpAddress.parseAddress(textual), false);
  } 
  /** Gets a textual representation of this IP-address 
  */
  public String toString() {
    return text;
  } 
  /** Gets a text form suitable for URL's: like toString for IPv4, enclosed in brackets for IPv6.
  */
  public String toUrlHost() {
    if (bytes.length==4)
      return text;
    else
      return "["+text+"]";
  } 
  public int getHash() {
    if (bytes.length != 4) 
      Assert.expect(false, "prirono.net.OctoIP.java(OctoIP.java:180)");
    return hash;
  } 
  public boolean isUnspecified() {
    return (bytes == ZERO_V4_BYTES) || (bytes == ZERO_V6_BYTES);
  }
  protected InetAddress inetAddress;
  public InetAddress toInetAddress() {
    if (inetAddress == null) {
      try {
        inetAddress = InetAddress.getByAddress(bytes);
      } catch (UnknownHostException e) {
        throw new RuntimeException(e);
      }
    }
    return inetAddress;
  }
  public int hashCode() {
    return hash;
  } 
  public boolean equals(Object compare) {
    if ((compare instanceof Address) == false) return false;
    Address  other = (Address)compare;
    if ((hash != other.hash) || ArrayUtil.bytesEqual(bytes, other.bytes) == false) 
      return false;
    return true;
  } 
  /** Compares with another address; false if it is null.
  */
  public final boolean sameAddress(Address other) {
    if (other == null) return false;
    if ((hash != other.hash) || ArrayUtil.bytesEqual(bytes, other.bytes) == false) 
      return false;
    return true;
  } 
  /** Called to determine if this address is loopback, i.e. 127.x.x.x or [::1] 
  */
  public boolean isLoopback() {
    if (bytes.length==4)
      if (bytes[0]==127)
        return true;
      else
        return false;
    else
      return ArrayUtil.bytesEqual(bytes, LOOPBACK_V6.bytes);
  } 
  /** Called to determine if this address is private: 10/8, 172.16/12, 192.168/16 or 169.254/16
   for IPv4, fc00::/7 or fe80::/10 for IPv6.
  */
  public boolean isPrivate() {
    int b0 = bytes[0] & 0xff;
    int b1 = bytes[1] & 0xff;
    if (bytes.length==4)
      return b0==10 || (b0==172 && (b1 & 0xf0)==16) || (b0==192 && b1==168) || (b0==169 && b1==254);
    else
      return (b0 & 0xfe)==0xfc || (b0==0xfe && (b1 & 0xc0)==0x80);
  } 
}
