package prirono.collections.util;

import java.util.NoSuchElementException;

import prirono.OctoRuntimeException;

/**
 * {@code CharTokenizer} is a class which contains methods
 * used for tokenization, the division of text into small pieces or tokens.
 * In this way, a {@code Tokenizer} object can collect and return many different tokens (pieces of text).
 * <p>
 * The most relevant methods of the class are :
 * <b>hasNext</b>, <b>hasMoreTokens</b> and <b>next</b> to iterate through
 * the tokens if found in a string. The parameter dlimiter needed for init this object,
 * is the character which must split the string into tokens.
 * Found tokens may be collected by calling the {@link #next} method.
 * </p>
 *
 * @see IIterator
 */
public final class CharTokenizer implements IIterator {
    /**
     * Immutable after construction; the delimiter alone splits tokens and empty tokens between
     * adjacent delimiters are skipped.
     */
    private final String text;
    private final char delimiter;
    private boolean searched;
    private boolean hasToken;
    private int tokenStart;
    private int tokenEnd;
    private boolean consumed;
    private int lastStart;
    private int lastEnd;
    private int tokenCount;
    private int totalTokens;

    /**
     * @param stringToTokenize - the data containing pieces of text separated by
     * some delimiter.
     *
     * @param splittingCharacter - a character. The tokens from the stringToTokenize are divided by this splitting character.
     * @exception NullPointerException - if stringToTokenize is {@code null}.
     *
     */
    public CharTokenizer(String stringToTokenize, char splittingCharacter) {
        searched=false;
        tokenStart=0;
        consumed=false;
        lastStart=-1;
        lastEnd=-1;
        tokenCount=0;
        // -1 means the token count has not been computed yet; countTokens computes it once and
        // caches it.
        totalTokens=-1;
        if (stringToTokenize == null)
            throw new NullPointerException();
        else {
            delimiter=splittingCharacter;
            text=stringToTokenize;
            return;
        }
    }

    /**
     * Counts only nonempty runs between delimiters, e.g. "a,,b," with ',' gives 2.
     */
    private void computeTokenCount() {
        int count=0;
        int start=0;
        int end=0;
        do {
            end=text.indexOf(delimiter, end);
            if (end<0) {
                if (start!=text.length()) count++;
                totalTokens=count;
                return;
            }
            if (end!=start) count++;
            start=++end;
        }  while (true);
    }

    public int countTokens() {
        if (totalTokens==-1) computeTokenCount();
        return totalTokens;
    }

    public int size() { return countTokens(); }

    /**
     * Starts one past the end of the last returned token and skips delimiters, so empty tokens are
     * never returned; the found range is stored and not consumed until nextToken.
     */
    private boolean findNextToken() {
        searched=true;
        int start;

        start=lastEnd+1;
        do {
            int end=text.indexOf(delimiter, start);
            // The search is over only when no delimiter remains and nothing is left to read.
            if (end<0 && start>=text.length()) {
                hasToken=false;
                return false;
            }
            if (end>=0&&end==start)
                start++;
            else {
                hasToken=true;
                tokenStart=start;
                tokenEnd=end<0?text.length():end;
                return true;
            }
        } while (true);
    }

    /**
     * @return {@code true} if some other token has not been consumed, {@code false} otherwise.
     */
    public boolean hasMoreTokens() {
        // A repeated call returns the cached result without searching again until nextToken
        // consumes the token.
        if (searched)
            return hasToken;
        else
            return findNextToken();
    }


    /**
    * The same as {@link #hasMoreTokens}.
    * @return {@code true} if some other token has not been consumed, {@code false} otherwise.
    */
    public boolean hasNext() {
        if (searched)
            return hasToken;
        else
            return findNextToken();
    }


    /**
     * Collects a traversed token from the tokenized string.
     * @return the token, the next substring yielded by spliting the string by the delimiter.
     *
     * @exception NoSuchElementException If no tokens remain to be returned.
     * @see IIterator#next().
     */
    public String nextToken() {
        if (!searched)
            findNextToken();
        if (!hasToken) {
            throw new NoSuchElementException();
        } else {
            consumed=false;
            // Clearing searched makes the next hasNext or nextToken search from past this token.
            searched=false;
            lastStart=tokenStart;
            lastEnd=tokenEnd;
            tokenCount++;
            return text.substring(lastStart, lastEnd);
        }
    }

    /**
     * The same as {@link #nextToken}.
     * @return the token, the next substring yielded by spliting the string by the delimiter.
     *
     * @exception NoSuchElementException If no tokens remain to be returned.
     * @see IIterator#next()
     */
    public Object next() {
        return nextToken();
    }

    /**
     * Removing objects is not supported.
     * @exception OctoRuntimeException If there is an attempt to do so.
     */
    public Object remove() {
        throw new OctoRuntimeException();
    }
}
