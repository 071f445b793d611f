/*
 * Parses one HTTP message at a time from a DataReader. readHeader waits until the blank line
 * ending the header is buffered, builds a request or response header, and picks a body mode;
 * readBody then delivers body bytes in that mode. State 0 waits for a header, 1 reads until the
 * stream ends, 2 and 3 decode chunked data, and 4 reads a fixed content length. The chunked and
 * fixed-length modes return -1 at the end of the body and go back to state 0.
 */
package prirono;

import prirono.util.ContextException;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * A Http Message reader reads the header and the body data of a Http
 * message from a DataReader.
 */
public final class HttpMessageReader  {
    private static final byte HEADER_END[] = { 13, 10, 13, 10};
    private final DataReader reader;
    private final ChunkedReader chunkReader;
    private final boolean isRequest;
    private HttpHeader message;
    private int scanOffset = 0;
    private int state = 0;
    private final int maxHeaderSize;
    private int bodyRead = 0;
    private long bodyLength = -1;
    
    public HttpMessageReader(final DataReader reader, final boolean isRequest, final int maxHeaderSize) {
	this.isRequest = isRequest;
	this.reader = reader;
	this.maxHeaderSize = maxHeaderSize;
	chunkReader = new ChunkedReader(reader);
    }

    public HttpHeader readHeader(final boolean isHead) throws ContextException {
	if(state != 0) {
	    return null;
	}
	// The search starts at scanOffset, so bytes already checked are not searched again on each
	// call.
	final int end = reader.indexOf(HEADER_END, scanOffset);
	if(end > -1) {
	    final byte[] headerBytes = reader.readBytes(end+HEADER_END.length);
	    scanOffset = 0;
	    if(isRequest) {
		message = new HttpRequestHeader(headerBytes);
	    }
	    else {
		message = new HttpResponseHeader(headerBytes);
	    }
	    startBody(message, isHead);
	    return message;
	}
	else {
	    // Backs off by the terminator length so that a CRLFCRLF split across reads is still found;
	    // e.g. with 100 bytes buffered the next search resumes at 96. The header size limit is
	    // checked against this offset.
	    scanOffset = Math.max(reader.remaining() - HEADER_END.length,  0);
	    if(scanOffset > maxHeaderSize) {
		throw new ContextException("Header too large (" + scanOffset +" bytes)");
	    }
	    return null;
	}
    }

    public int readBody(final OctoBuffer buffer, int maxRead) throws ContextException {
	int result = 0;
	if(maxRead < 0) {
	    Assert.verify(false, "prirono.http.HttpMessageReader.java(HttpMessageReader.java:145)");
	}
	switch(state) {
	case 1: //  Read to end of stream.
	    return buffer.readTo(reader, maxRead);
	case 2: // Read body.
	    // Falls through into case 3 after switching state, so the first chunked call reads at
	    // once.
	    state = 3;
	case 3: // Continue body.
	    result = chunkReader.read(buffer, maxRead, message);
	    if(result == -1) {
		state = 0;
	    }
	    return result;
	case 4: // Read bodyLength number of bytes.
	    // Length fully consumed: the counters reset and -1 signals the end of the body, returning
	    // to header state.
	    if(bodyLength == bodyRead) {
		bodyRead = 0;
		state = 0;
		return -1;
	    }
	    // Caps the read at the bytes still owed; e.g. length 100 with 70 read and maxRead 50 reads
	    // 30.
	    maxRead = (int) Math.min(bodyLength-bodyRead, maxRead);
	    result = buffer.readTo(reader, maxRead);
	    bodyRead += result;
	    return(result);
	default:
	}
	return 0;
    }

    private void startBody(final HttpHeader header, final boolean isHead) {
	bodyLength = header.getContentLength();
	if(isHead) { // No body is read for a HEAD request.
	    bodyLength = 0;
	}
	else if(bodyLength == -1) { // Length unknown.
	    if(isRequest) { // No content unless chunked
		if(!header.isChunked()) {
		    bodyLength = 0;
		}
	    }
	    else {
		final int statusCode = ((HttpResponseHeader)header).getStatusCode();
		if((statusCode >= 100 && statusCode < 200) || statusCode == 304) {
		    bodyLength = 0;
		}
	    }
	}
	// A zero-length body leaves state at 0, so the next readHeader call parses the following
	// message.
	if(bodyLength == 0) {
	    return;
	}
	if(header.isChunked()) {
	    state = 2; // Chunked encoding.
	}
	else if(bodyLength > 0) {
	    state = 4; // Known content-length.
	}
	else {
	    state = 1; // Read until no data.
	}
    }

    public int getState() {
	return state;
    }

    /**
     * Takes effect only before this reader has parsed a header, setting up the body mode for a
     * header supplied from outside, with isHead passed as false.
     */
    public boolean begin(HttpHeader header) {
        if(message == null) {
            startBody(header, false);
            return true;
        }
        return false;
    }

}
