package prirono.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlParser;

/** A problem survives the trip to the peer as the exchange sends it, and a broken one is reported. */
public class ProblemTest {

    /** The node as the peer reads it: written the way SocketSession writes, parsed the way SocketReader parses. */
    private static XmlNode overTheWire(XmlNode node) throws Exception {
        return XmlParser.parseString(node.formatIndented(2));
    }

    @Test
    public void problemWrittenToCloseNodeParsesBackEqual() throws Exception {
        Problem sent = new Problem(2402)
                .addItemWithArgs("playbyosa", new String[] { "osa 1", "a,b & <c>" })
                .addItem("connect")
                .addMessage("ConfigurationErrorSiteOwner")
                .addMessage("StreamNotAvailable");
        XmlNode close = new XmlNode("e").setAttribute("id", "s4").setAttribute("cmd", "close");
        Problem.writeTo(close, sent);

        Problem got = Problem.fromXml(overTheWire(close), true);

        assertEquals(2402, got.errno);
        assertEquals(sent.getHttpStatus(), got.getHttpStatus());
        assertEquals(sent.items.size(), got.items.size());
        for (int i = 0; i < sent.items.size(); i++) {
            ProblemItem a = (ProblemItem) sent.items.get(i);
            ProblemItem b = (ProblemItem) got.items.get(i);
            assertEquals(a.problemId, b.problemId);
            assertArrayEquals(a.args, b.args);
        }
        assertArrayEquals(sent.getMessages(), got.getMessages());
    }

    @Test
    public void missingOrMalformedProblemNodeIsReportedNotThrown() throws Exception {
        // no problem child: a retryable problem where one is required, none otherwise
        XmlNode plain = overTheWire(new XmlNode("e").setAttribute("cmd", "close"));
        assertEquals(305, Problem.fromXml(plain, true).errno);
        assertNull(Problem.fromXml(plain, false));

        // a pitem without its problemid becomes a protocol error
        XmlNode close = new XmlNode("e").setAttribute("cmd", "close");
        close.addChild(new XmlNode("problem").setAttribute("errno", "601").addChild(new XmlNode("pitem")));
        Problem bad = Problem.fromXml(overTheWire(close), true);
        assertEquals(302, bad.errno);
        assertTrue(bad.hasItem("protoerr"));
    }
}
