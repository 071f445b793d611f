package prirono.util;

/**
 * Reads characters one at a time from a {@link CharSource}, keeping
 * track of the column and the location for messages.
 */
public abstract class LineTrackingReader implements Described
{
    protected CharSource input;

    public FileRef location;

    private final boolean trackCr;

    /**
     * The current character, or <tt>'\ufffe'</tt> at end of input.
     */
    protected char current;

    /** Column number, or -1 for "not begun". */
    private int column = -1;

    /**
     * The character returned by the last advance.
     */
    private char previous = '\ufffe';

    /**
     * The last raw input character, used to fold CR LF into one newline.
     */
    private char lastRaw;

    /**
     * @param trackCr	Make character 0d be like 0a except when 0d 0a
     *			appears.
     */
    protected LineTrackingReader(FileRef location, CharSource input, boolean trackCr)
    throws ContextException
    {
	this.location = location;
	this.trackCr  = trackCr;
	// An auto-detecting decoder is wrapped so it belongs to this reader.
	if (input instanceof AutoDetectDecoder)
	    this.input = new OwnedDecoder(this, (AutoDetectDecoder) input);
	else
	    this.input = input;
	// Reads the first character so current is valid from the start.
	advance();
    }

    /**
     * Advance to the next character.
     * @return the previous character.
     */
    public final char advance() throws ContextException
    {
	// At end of input, further advances keep returning the end marker.
	if (current == '\ufffe') {
	    // Already at end of input.
	    previous = current;
	}
	else {
	    // A new line starts after CR not followed by LF, or after LF.
	    if (previous == '\r' && current != '\n'
		|| previous == '\n')
	    {
		if (location != null)
		    location = location.parent();
		column = 1;
	    } else {
		column += 1;
	    }

	    // Fetch the next character.
	    previous = current;

	    // Zero marks "no character yet" while the read is in progress; getName checks it.
	    current = 0;

	    // At end of input the end marker is stored instead of a character.
	    if (input.isAtEnd()) {
		current = '\ufffe';
	    } else {
		try {
		    char next = input.readChar();
		    if (trackCr) {
			// With trackCr, LF after CR is dropped and a lone CR becomes LF.
			if (next == '\n' && lastRaw == '\r') {
			    // Skip it.
			    next = input.readChar();
			}
			lastRaw = next;
			if (next == '\r')
			    next = '\n';
		    }
		    current = next;
		}
		catch (EndOfBufferException ex) {
		    current = '\ufffe'; /* EOF->dummy */
		}
		catch (ContextException ex) {
		    // The column is advanced as for a read, so the error's context shows the failing
		    // position.
		    if (previous == '\r' && current != '\n'
			|| previous == '\n')
		    {
			if (location != null)
			    location = location.parent();
			column = 1;
		    } else {
			column += 1;
		    }
		    ex.withContext(this);
		    throw ex;
		}
	    }
	}

	return previous;
    }

    /** @return the current location. */
    public final FileRef getDescriptor()
    {
	return location;
    }

    /**
     * @return a short description of the current location in the
     *         current input.
     */
    public final String getName()
    {
	if (column < 0)
	    return "at start of " + location.getName();

	final CharArrayBuilder message = new CharArrayBuilder();
	if (current != 0) {
	    if (previous == '\ufffe')
		message.appendString("<EOF>");
	    else
		message.appendString( StringUtil.quoteChar( previous ));
	    message.appendString(" at ");
	}

	message.appendString( location.getName() );
	message.appendChar2( ':' ).appendIntDigits(column);
	return message.toString();
    }
}
