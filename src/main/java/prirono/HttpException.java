package prirono;

import java.io.IOException;

/**
 * An HTTP message that cannot be parsed: a bad first line, a line too long, too many lines.
 */
public final class HttpException extends IOException {

	public HttpException(String message) {
		super(message);
	}
}
