package prirono;

/**
 * A message that a user sent; message handlers format it as text.
 */
public interface Message {
}
