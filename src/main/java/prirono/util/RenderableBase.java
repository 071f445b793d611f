package prirono.util;

/** Minimal fill for {@link Renderable} abstraction. */
public abstract class RenderableBase implements Renderable {
    /** 
     * Convenience method which will implement the toString method for this instance.
     * It fills a CharArrayBuilder and returns its toString method.
     */
    public final String toString() {
	// Each call renders again into a new builder and keeps no result.
	return renderTo(new CharArrayBuilder()).toString();
    }
}
