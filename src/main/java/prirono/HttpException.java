package prirono;


/**
 * An HTTP message that cannot be parsed: a bad first line, a line too long, too many lines.
 */
public final class HttpException extends ParseError {

	public HttpException(String message) {
		super(message);
	}
}
