package prirono;

import prirono.util.ByteUtils;
import prirono.util.ContextException;
import prirono.util.DataBlock;
import prirono.util.EndOfBufferException;
import prirono.util.OctoBuffer;

public final class CipheredChecksum implements DataChannel2, ListenerWrapper {
  final String name;
  
  private final int step;

  // Sequence tracking
  private int counter;
  private int checkCounter;

  private final byte[] buffer;
  private final ReusableHasher mac;
  private final ByteChannel cipher;

  CipheredChecksum(int dir, ReusableHasher hasher, ByteChannel theCiphers, String name) {
    // A positive dir counts up from 1 and any other value counts down from -1. The check counter
    // runs the opposite way, so the two ends pair up.
    int step = dir>0 ? 1 : -1;
    this.step = step;
    this.counter = step;
    
    this.checkCounter = -step;

    this.mac = hasher;
    this.cipher = theCiphers;
    // Without a cipher, 4 bytes hold the sequence number. With one, two chunks hold the cipher
    // input and output side by side.
    this.buffer = new byte[(theCiphers==null ? 4 : 2 * theCiphers.available())]; // Double size: input and output in contiguous space
    
    this.name = name;
  }
  
  /**
   * How much overhead is added to a packet in bytes.
   * @return length of the digest output
   */
  public int available() {
    return this.mac.digestLength();
  }
  
  /**
   * Adds the checksum to outgoing data.
   *
   * @param downwards Where to put the checksummed data
   *
   * @return the sequence number used for the packet
   */
  public int read(OctoBuffer downwards) {
    // Take the sequence number, skipping zero
    int writeSeq = this.counter;
    // Sequence number 0 is skipped in both directions, even after the int wraps around.
    do {
      this.counter+= this.step;
    } while (this.counter == 0);

    // Without a cipher the sequence number is hashed before the data. With a cipher the MAC output
    // is encrypted afterwards.
    if (this.cipher==null) {
      computeMac(writeSeq);
    }

    this.mac.writeFrom( downwards );

    this.mac.writeTo( downwards );

    if (this.cipher!=null) {
      computeCipheredMac(downwards, writeSeq);
    }
    
    return writeSeq;
  }

  /**
   * Checks the checksum of an incoming data packet.
   *
   * @param from The incoming data
   *
   * @return The sequence number of the packet
   * 
   * @throws ContextException If the provided buffer is too short or the checksum did not match
   */
  public int write(DataBlock from) throws ContextException {
    // Take the expected sequence number, skipping zero
    int readSeq = this.checkCounter;
    do {
      this.checkCounter -= this.step;
    } while (this.checkCounter == 0);

    // The packet is rejected before any MAC work if it is shorter than the digest.
    if ((from.length()<this.mac.digestLength())) {
      throw new EndOfBufferException("packet too short for checksum");
    }
    
    if (this.cipher!=null) {
      computeCipheredMac(from, readSeq);
    } else {
      computeMac(readSeq);
    }

    if (!this.mac.verify(from))
      throw new ContextException("integrity checksum failed");
    
    return readSeq;
  }
  
  
  /**
   * Feeds the sequence number into the mac.
   */
  private void computeMac(int readSeq) {
    ByteUtils.putInt(this.buffer, 0, readSeq);
    this.mac.writeBytesRange(this.buffer, 0, 4);
  }
  
  
  /**
   * Runs the packet through the cipher chunk by chunk, the chunks being
   * produced from the sequence number, the packet length and the chunk offset.
   */
  private void computeCipheredMac(DataBlock from, int readSeq) {
    int chunkSize = this.cipher.available();
    
    {
      // Sequence number and packet size go into the second half of the buffer
      ByteUtils.putInt(this.buffer, chunkSize+4, readSeq);
      ByteUtils.putInt(this.buffer, chunkSize+8, from.length());
    }

    
    for (int i=0; i<(from.length()); i+=chunkSize) {

      System.arraycopy( this.buffer, chunkSize, this.buffer, 0, chunkSize );

      // Put the chunk offset in front
      ByteUtils.putInt(this.buffer, 0, i);
      
      this.cipher.write( this.buffer, 0 );
      
      // The last chunk may be shorter. Only min(chunkSize, remaining) bytes are processed.
      from.write(from.offset()+i, Math.min(chunkSize, from.length()-i), this.buffer);

    }
  }

  // ---- as the session keys of a handshake (ListenerWrapper)

  /**
   * The octoSAKE mode these keys implement: 1 checksum only, 2 checksum and weak encryption.
   */
  public int getMode() {
    return this.cipher==null ? 1 : 2;
  }

  /**
   * The confirmation is the checksum of an empty packet, sent with the first sequence number.
   */
  public void writeConfirmation(OctoBuffer out) {
    read(out);
  }

  public void verify(DataBlock confirmation) throws ContextException {
    write(confirmation);
  }

  public int encodeNext(OctoBuffer packet) {
    return read(packet);
  }

  public int decodeNext(DataBlock packet) throws ContextException {
    return write(packet);
  }

}
