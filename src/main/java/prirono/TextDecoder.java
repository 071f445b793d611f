package prirono;

import prirono.util.CharArrayBuilder;

/**
 * Turns the codes in a text back into the text they stand for.
 */
public interface TextDecoder {

    /**
     * Decodes the builder's text in place.
     * @return the builder
     */
    CharArrayBuilder decode(CharArrayBuilder text);
}
