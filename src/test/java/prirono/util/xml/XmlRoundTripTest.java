package prirono.util.xml;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The text form of a node, as the client exchange writes and reads it, parses back to an equal node. */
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
}
