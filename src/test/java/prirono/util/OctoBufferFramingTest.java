package prirono.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import prirono.util.xml.XmlNode;

/**
 * The zero-terminated framing of XML documents that SocketSession writes and SocketReader reads,
 * and a positional write past the end of the buffer.
 */
public class OctoBufferFramingTest {

    @Test
    public void documentsBackToBackAndOneArrivingInPiecesReadWhole() throws Exception {
        String first = new XmlNode("e").setAttribute("id", "m1").setAttribute("cmd", "open").formatIndented(2);
        String second = new XmlNode("e").setAttribute("id", "m1").setAttribute("name", "caf\u00e9 \u00fc").formatIndented(2);

        OctoBuffer writeBuffer = new OctoBuffer();
        writeBuffer.writeZeroTerminatedString(first);
        writeBuffer.writeZeroTerminatedString(second);
        byte[] wire = writeBuffer.readBytes3(writeBuffer.digestLength());

        // the first piece ends inside the two bytes of the e-acute of the second document
        int firstLength = first.length() + 1;
        int cut = firstLength + second.indexOf('\u00e9') + 1;
        OctoBuffer readBuffer = new OctoBuffer();
        readBuffer.writeBytesRange(wire, 0, cut);

        assertEquals(first, readBuffer.readZeroTerminatedString());
        try {
            readBuffer.readZeroTerminatedString();
            fail("read a document without its terminator");
        } catch (EndOfBufferException expected) {
            assertEquals(cut - firstLength, readBuffer.digestLength());
        }

        // the rest arrives; it wraps around the end of the read buffer's array
        readBuffer.writeBytesRange(wire, cut, wire.length - cut);
        assertEquals(second, readBuffer.readZeroTerminatedString());
        assertTrue(readBuffer.isEmpty3());
    }

    @Test
    public void anIntPutPastTheEndGrowsTheBufferAndKeepsTheBytesBeforeIt() throws Exception {
        OctoBuffer buffer = new OctoBuffer(8);
        buffer.writeBytesRange(new byte[] {10, 11, 12, 13, 14}, 0, 5);
        buffer.putIntAt(5, 0x01020304);
        assertArrayEquals(new byte[] {10, 11, 12, 13, 14, 1, 2, 3, 4}, buffer.readBytes3(buffer.digestLength()));
    }
}
