package prirono.syncexec2;

import prirono.util.TextAppender;

/**
 * Returns a value, or sets it from a TextAppender.
 */
public interface ValueCallback {
	Object getValue();

	void setValue(TextAppender builder);
}
