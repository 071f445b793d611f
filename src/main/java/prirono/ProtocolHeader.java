/*
 * Builds framing for protocol versions 1 and 2. Version 1 uses empty headers and sends payloads
 * without framing. Version 2 precomputes data, ack and fin headers, each made of a version byte,
 * the session id, a four-byte field and a type byte. buildMessage puts the same layout, carrying
 * the length, in front of each payload. createTimedJob hands this header to a
 * ProtocolHeaderReader.
 */
package prirono;

import prirono.util.BinaryData;
import prirono.util.DataReader;
import prirono.util.PacketBuffer;

public final class ProtocolHeader {
   private int version;
   private int sessionId;
   private BinaryData dataHeader;
   private BinaryData ackHeader;
   private BinaryData finHeader;

   public ProtocolHeader(int ver, int sid) {
      // Only versions 1 and 2 pass the require check.
      if (ver <= 0 || ver > 2) {
         Assert.require(false, new StringBuilder().append("Protocol version number ").append(ver).append(" is not valid").toString());
      }

      this.version = ver;
      this.sessionId = sid;
      if (this.version < 2) {
         this.dataHeader = DataReader.EMPTY;
         this.ackHeader = DataReader.EMPTY;
         this.finHeader = DataReader.EMPTY;
      } else {
         // The data header has field 0 and type 2, the ack header has field 0 and type 0, and the
         // fin header has field -1 and type 1.
         PacketBuffer buffer = new PacketBuffer(10);
         buffer.writeByte(this.version);
         buffer.writeInt(sid);
         buffer.writeInt(0);
         buffer.writeByte(2);
         this.dataHeader = buffer;
         buffer = new PacketBuffer(10);
         buffer.writeByte(this.version);
         buffer.writeInt(sid);
         buffer.writeInt(0);
         buffer.writeByte(0);
         this.ackHeader = buffer;
         buffer = new PacketBuffer(10);
         buffer.writeByte(this.version);
         buffer.writeInt(sid);
         buffer.writeInt(-1);
         buffer.writeByte(1);
         this.finHeader = buffer;
      }

   }

   public BinaryData getDataHeader() {
      return this.dataHeader;
   }

   public BinaryData getAckHeader() {
      return this.ackHeader;
   }

   public DataReader buildMessage(DataReader data, int length) {
      PacketBuffer buffer;
      if (this.version < 2) {
         // For version 1, an empty payload returns the shared empty reader instead of a new
         // buffer.
         if (length == 0) {
            return DataReader.EMPTY;
         }

         buffer = new PacketBuffer(length);
         buffer.peekTo(data, length);
         return buffer;
      } else {
         // Version 2 messages carry a 10-byte header in front of the payload.
         buffer = new PacketBuffer(length + 10);
         buffer.writeByte(this.version);
         buffer.writeInt(this.sessionId);
         // The four-byte field carries the payload length and the type byte is 1, so a 5-byte
         // payload gives a 15-byte message.
         buffer.writeInt(length);
         buffer.writeByte(1);
         buffer.peekTo(data, length);
         return buffer;
      }
   }

   public ProtocolHeaderReader createTimedJob(ByteStream in, long timeoutMs) {
      // Version 2 lowers a positive timeout by 10, so 5000 becomes 4990. Zero or negative
      // timeouts, and every version 1 timeout, pass through unchanged.
      return this.version == 1?new ProtocolHeaderReader(this, in, timeoutMs):new ProtocolHeaderReader(this, in, timeoutMs > 0L?timeoutMs - 10L:timeoutMs);
   }

   static int getVersion(ProtocolHeader h) {
      return h.version;
   }

   static int getSessionId(ProtocolHeader h) {
      return h.sessionId;
   }

   /**
    * The message that ends the stream: the fin header, empty for version 1.
    */
   public BinaryData getFinHeader() {
      return this.finHeader;
   }
}
