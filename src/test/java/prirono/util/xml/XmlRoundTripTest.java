package prirono.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import prirono.util.ContextException;

/**
 * The text form of a node, as the client exchange writes and reads it, parses back to an equal
 * node; entity references expand, and an entity that refers to itself is a parse error.
 */
public class XmlRoundTripTest {

    @Test
    public void nodeWithAttributesAndChildrenSurvivesFormatAndParse() throws Exception {
        XmlNode play = new XmlNode("play");
        play.setAttribute("id", "7");
        play.setAttribute("name", "news & \"sport\" <live>");
        XmlNode time = new XmlNode("timeinfo");
        time.setAttribute("start", "1000");
        play.addChild(time);
        play.addChild(new XmlNode("statusstream"));

        String text = play.formatIndented(2);
        XmlNode back = XmlParser.parseString(text);

        assertEquals(text, 0, XmlNodeBase.nodeOrder.compare(play, back));
        assertEquals("news & \"sport\" <live>", back.getAttributes().get("name"));
        assertEquals(2, back.childCount());
    }

    @Test
    public void entityThatRefersToItselfIsAParseError() throws Exception {
        XmlNode doc = XmlParser.parseString("<!DOCTYPE x [<!ENTITY a \"A&b;\"><!ENTITY b \"B\">]><x>&a;</x>");
        assertEquals("<x>AB</x>", doc.formatIndented(0).trim());
        try {
            XmlParser.parseString("<!DOCTYPE x [<!ENTITY a \"x&a;\">]><x>&a;</x>");
            fail("a self-referring entity was expanded");
        } catch (ContextException expected) {
        }
    }
}
