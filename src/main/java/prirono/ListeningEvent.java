/*
 * Completion result that pairs the address of a ListeningChannel with a status code and a result
 * value. It prints as a "Listening on" message.
 */
package prirono;

import prirono.syncexec2.CompletionResult;
import prirono.syncexec2.ValueCallback;
import prirono.util.RenderableBase;
import prirono.util.TextAppender;

public final class ListeningEvent extends RenderableBase implements CompletionResult, ValueCallback {
  
  final ConfigNode owner;
  final int port;
  final Object target;

  ListeningEvent(ListeningChannel status, CompletionResult result) {
    // Takes the status code and the result value from an existing result.
    this(status, result.getStatusCode(), result.getResultValue());
  }

  ListeningEvent(ListeningChannel status, int statusCode, Object result) {
    this.owner = status.getAddress();
    this.port = statusCode;
    this.target = result;
  }

  public int getStatusCode() {
    return port;
  }
  
  public Object getValue() {
    return target;
  }

  public Object getResultValue() {
    // Returns the event itself, not the wrapped value; getValue gives the wrapped value.
    return this;
  }
  
  @Override
  public TextAppender renderTo(TextAppender builder) {
    builder.appendText("Listening on ")
    .appendObject(owner).appendText(": ");
    return builder.appendObject(target);
  }
  
  @Override
  public void renderShort(TextAppender builder) {
    builder.appendText("(listening on ")
      .appendObject(owner)
      .appendChar(')');
  }
}
