/*
 * Callback taking a message, a text builder, a recipient and a sender user id.
 */
package prirono;

import prirono.util.CharArrayBuilder;

public interface MessageHandler {
	
	public void handle(Message msg, CharArrayBuilder text, Recipient indexBuilder, long senderUserId);
	
}
