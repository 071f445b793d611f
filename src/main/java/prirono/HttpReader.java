package prirono;

import java.io.IOException;

import prirono.util.ByteArray;
import prirono.util.ByteSlice;
import prirono.util.ContextException;
import prirono.util.DataReader;

/**
 * This class reads an HTTP header from a byte buffer.
 *
 */
final public class HttpReader {
	
	/**
	 *
	 * @param isRequest whether a request header is read
	 * @param readContent whether the body is read after the header
	 * @param maxSize maximum number of bytes accepted
	 * @param contentLengthHintNeeded whether a response without Content-Length is taken to have no body
	 */
	public HttpReader(boolean isRequest, boolean readContent, int maxSize, boolean contentLengthHintNeeded) {
		super();
		isRequestOrSegmentHeader = isRequest;
		this.readContent = readContent;
		remaining = maxSize;
		this.contentLengthHintNeeded = contentLengthHintNeeded;
	}
	
	/**
	 * Searches the CR LF CR LF that ends the header.
	 *
	 * @param removed number of bytes added since the last check
	 * @return the length of the header, or -1 if it is not complete yet
	 */
	final private int findHeaderEnd(int removed) {
		int size = buffer.size3();
		// Only the newly added bytes are scanned, together with the bytes before them, so a
		// terminator split across additions is still found. For example, size 10 with removed 1
		// checks i = 9 and i = 10.
		for (int i = Math.max(4,size - removed); i <= size; i++) {
			if (buffer.getByte(i - 4) == '\r' && buffer.getByte(i - 3) == '\n'
					&& buffer.getByte(i - 2) == '\r' && buffer.getByte(i - 1) == '\n')
				return i;
		}
		return -1;
	}
	
	/**
	 * We process the header when <code>parser==null</code> and we possibly have a header.
	 *
	 * @param removed number of bytes added since the last check
	 */
	private void parseHeader(int removed) throws ParseError {
		if (parser == null) {
			int howBig = findHeaderEnd(removed);
			if (howBig == -1) {
				return;
			}
			headerEnd = howBig;
			try {
				if (isRequestOrSegmentHeader) {
					parser = new HttpRequestHeader(buffer.reader());
				} else {
					parser = new HttpResponseHeader(buffer.reader());
				}
			} catch (IOException e) {
				// IOException from header parsing is rethrown unchecked.
				throw new RuntimeException(e);
			} finally {
				// The read position is reset even when parsing fails.
				buffer.setReadPosition(0);
			}
		}
		long content_length = parser.getContentLength();
		// Surplus body bytes are only logged, not rejected.
		if (content_length != -1 && content_length < buffer.size3() - headerEnd) {
			Log.log("We have a header of size " + headerEnd + " and Content-Length=" + content_length
					+ " but we are provided with " + buffer.size3() + " bytes of data which is "
					+ (buffer.size3() - headerEnd - content_length) + " bytes to much."
					+ " (request = " + isRequestOrSegmentHeader + ", readContent = " + readContent + ")"
				, 138, "HttpReader");
		} else if (content_length == -1 && isRequestOrSegmentHeader && buffer.size3() != headerEnd) {
			Log.log("We have a request without content-length, but we got " + (buffer.size3() - headerEnd) + " bytes data after header",138,"HttpReader");
		}
	}
	
	public void addByte(byte c) throws ContextException {
		// Unlike addBytes, this counts skipped leading control bytes against the limit.
		remaining--;
		if (remaining < 0) throw new ContextException("Too much data");
		// control bytes before the header start (such as line feeds or carriage returns) are skipped
		if (buffer.remaining3() != 0 || (c & 0xFF) >= ' ') {
			buffer.writeByte(c);
			parseHeader(1/* The one we just added to the buffer */);
		}
	}
	
	/**
	 *
	 * Add the provided bytes to the internal buffer.
	 *
	 * @param input
	 * @throws ContextException
	 */
	public void addBytes(DataReader input) throws ContextException {
		if (buffer.remaining3() == 0) {
			while (!input.isEmpty() && input.peek(0) < ' ') {
				// Received bytes before the header start (such as line feed or carriage
				// returns) are skipped without counting them.
				input.skipByte();
			}
		}
		// Only bytes left after skipping the leading control bytes count toward the limit.
		int r = input.available();
		remaining -= r;
		if (remaining < 0) throw new ContextException("Too much data: " + (-remaining));
		buffer.readFrom(input);
		parseHeader(r);
	}
	
	/**
	 * Returns the expected length of the body: 0 if no body is read, -1 if unknown or no
	 * header has been parsed yet.
	 */
	private int expectedLength() {
		if (parser == null)
			return -1;
		if (!readContent) return 0;
		long length = parser.getContentLength();
		// A missing Content-Length means no body for requests and for hint-needed responses. Other
		// responses have an unknown length, -1.
		if (length == -1) {
			if (isRequestOrSegmentHeader)
				return 0;
			if (contentLengthHintNeeded)
				return 0;
			return -1;
		} else {
			// The long length is truncated to int.
			return (int) length;
		}
	}
	
	/**
	 * Tells if we already parsed the header of the object we want to read.
	 */
	public boolean isHeaderParsed() {
		if (parser != null)
			return true;
		return false;
	}
	
	public long bytesRemaining() {
		int total = expectedLength();
		if (total == -1) return -1;
		int bodySize = buffer.size3() - headerEnd;
		int remaining = total - bodySize;
		// Surplus bytes give 0, never a negative value. For example, 100 expected and 120 present
		// gives 0.
		if (remaining < 0L) return 0;
		return remaining;
	}
	
	private HttpHeader finishParser() {
		int content_length = (int) parser.getContentLength();
		// The body is attached only when complete or when its length is unknown. Otherwise the
		// header is returned without a body.
		if (readContent && (content_length <= buffer.size3() - headerEnd || content_length == -1)) {
			// without Content-Length, all bytes after the header form the body
			parser.setBody((new ByteSlice(buffer.toByteArray(), headerEnd,
				(content_length == -1) ? (buffer.size3() - headerEnd) : content_length)).toByteArray());
		}
		return parser;
	}
	
	public HttpResponseHeader getParser() {
		// This is valid only for response headers that have already been parsed.
		if (isRequestOrSegmentHeader || parser == null) Assert.check(false, "Header: " + parser);
		return (HttpResponseHeader) finishParser();
	}
	
	public String toString() {
		return isHeaderParsed() ? parser.toString() : buffer.toAsciiString();
	}
	
	/**
	 * The buffer that holds the data that this reader has consumed.
	 */
	final private ByteArray buffer = new ByteArray();
	/**
	 * The length of the data that we are allowed to read. We throw an exception when we get
	 * more than the maximum bytes.<p>
	 */
	private int remaining;
	/**
	 * The to be parsed request/response.<p>
	 */
	private HttpHeader parser = null;
	/**
	 * Where the header ends and the body starts; -1 while no header has been parsed.
	 */
	private int headerEnd = -1;
	/**
	 * Whether the body is read after the header.
	 */
	final private boolean readContent;
	final private boolean contentLengthHintNeeded;
	/* Is either a request or a segment header. */
	final private boolean isRequestOrSegmentHeader;
}
