package prirono;

import prirono.util.CharArrayBuilder;

/**
 * Changes a text; the result may be the same builder.
 */
public interface TextFilter {

    CharArrayBuilder apply(CharArrayBuilder text);
}
