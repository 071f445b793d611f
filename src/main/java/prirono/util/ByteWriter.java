/*
 * Declares a byte sink for single bytes, arrays, array ranges and a Weigher.
 */
package prirono.util;

public interface  ByteWriter {

   int writeByte(int b);

   int writeBytes(byte[] b);

   int writeBytesRange(byte[] b, int off, int len);

   int writeFrom(Weigher src );
}
