/*
 * Lazily built log message for how many datagrams were sent. It is rendered as the text "We sent",
 * the count, a space and then the unit string.
 */
package prirono;

import prirono.util.LazyMessage;
import prirono.util.MessageBuilder;

public class SentNotice extends LazyMessage {

    SentNotice(OfferStream stream, int dgramsToSend, String offerString) {
        owner = stream;
        count = dgramsToSend;
        unit = offerString;
    }

    @Override
	public MessageBuilder describe(MessageBuilder ed) {
        return ed.appendText("We sent").appendInt(count).appendChar(' ').appendText(unit);
    }
    final OfferStream owner;
    private final int count;
    private final String unit;
}
