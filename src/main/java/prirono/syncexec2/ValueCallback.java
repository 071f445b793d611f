package prirono.syncexec2;

import prirono.util.TextAppender;

/**
 * Returns a value, and renders a short description of itself to a TextAppender.
 */
public interface ValueCallback {
	Object getValue();

	void renderShort(TextAppender builder);
}
