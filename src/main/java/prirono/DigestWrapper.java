package prirono;

import java.security.DigestException;
import java.security.MessageDigest;

/**
 * Wraps a JRE message digest.
 */
public final class DigestWrapper extends ReusableHasher2 {
  
  final MessageDigest digest;

  /**
   * @param bytes the length of the digest in bytes
   * @param localMd the digest to wrap
   * @param bufferSize passed on to the base class
   */
  DigestWrapper(int bytes, MessageDigest localMd, int bufferSize) {
    super(bytes, bufferSize);
    this.digest = localMd;
    int locbyt = localMd.getDigestLength();
    // A reported length of 0 means the digest cannot tell its length, and is accepted.
    if (!(locbyt==0 || locbyt==bytes))
      Assert.check(false, "prirono.crypto.jre.DigestWrapper.java(DigestWrapper.java:33)");
  }
  
  /**
   * Function for writing a single byte.
   *
   * @param data The byte to write
   *
   * @return 1
   */
  @Override
  public int writeByte(int data) {
    this.digest.update((byte)data);
    return 1;
  }
  
  /**
   * Function for writing a number of bytes.
   *
   * @param thePremise
   *
   * @return number of bytes written
   */
  @Override
  public int writeBytes(final byte[] thePremise) {
    this.digest.update(thePremise);
    return thePremise.length;
  }
  
  /**
   * Function for writing a number of bytes from a range in a larger array.
   *
   * @param data An array of the data to write
   * @param startIndex The first byte in the array to write
   * @param length The number of bytes to write
   *
   * @return number of bytes written.
   */
  @Override
  public int writeBytesRange(final byte[] data, final int startIndex, final int length) {
    this.digest.update(data, startIndex, length);
    return length;
  }
  
  /**
   * Reset the digest. Whatever has been written until now is forgotten.
   */
  @Override
  public final void reset() {
    this.digest.reset();
  }
  
  /**
   * Completes the digest and writes the result into the array, starting at given index.
   *
   * @param intendedToAnswer The destination of the digest
   * @param from The start position in the destination array
   *
   * @return number of bytes written (the length of the digest)
   */
  @Override
  public int readInto(final byte[] intendedToAnswer, final int from) {
    // The digest *must* produce the full output
    try {
      if (this.digest.digest(intendedToAnswer, from, this.bufferSize)!=this.bufferSize) Assert.verify(false, "prirono.crypto.jre.DigestWrapper.java(DigestWrapper.java:62)");
    } catch (DigestException problems) {
      throw new RuntimeException(problems);
    }
    
    return this.bufferSize;
  }
  
  /**
   * Completes the digest.
   *
   * @return the internal buffer holding the digest of the data written
   */
  @Override protected byte[] digest2() {
    readInto(this.buffer, 0);
    return this.buffer;
  }
}
