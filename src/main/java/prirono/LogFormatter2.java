package prirono;

import prirono.util.CharArrayBuilder;

/**
 * Formats messages that were read: the text of the message after the id of its sender.
 */
public final class LogFormatter2 implements MessageHandler {

	public LogFormatter2() {
	}

	public void handle(Message msg, CharArrayBuilder text, Recipient recipient, long senderUserId) {
		text.appendText("From ").appendLong(senderUserId).appendText(": ").appendText(String.valueOf(msg));
	}
}
