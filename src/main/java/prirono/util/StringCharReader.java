/*
 * Reads chars one at a time from a fixed String, moving a position forward that never goes back.
 */
package prirono.util;

public final class StringCharReader extends CharSource {

    private final String text;
    private final int length;
    private int position;

    /**
     * Shared reader over "", already at its end.
     */
    public static final CharSource EMPTY = new StringCharReader("");

    public StringCharReader(String text) {
        this.text = text;
        this.length = text.length();
        this.position = 0;
    }


    @Override
    public boolean isAtEnd() {
       // Returns true once the text is used up.
       if (position>=length)
           return true;
       else
           return false;
    }

    @Override
    public char readChar() throws EndOfBufferException {
        // Past the end, each call throws instead of returning a sentinel char.
        if (position>=length){
            throw new EndOfBufferException();
        }
        return text.charAt(position++);
    }

}
