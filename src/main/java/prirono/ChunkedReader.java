package prirono;

import prirono.util.EndOfBufferException;
import prirono.util.OctoBuffer;
import prirono.util.ParseException;
import prirono.util.ReadableBuffer;

/**
 * Reads chunked HTTP data from a buffer and exports
 * the contained data to a supplied OctoBuffer. Returns when
 * either the buffer has been exhausted or the output
 * buffer has been filled. Returns -1 when the 'last
 * chunk' is detected.
 *
 * To use, create one instance and keep it while data
 * is coming, call the read method when new data arrives.
 *
 */
public final class ChunkedReader {

	/**
	 * Keeps one reader per chunked stream; parse state survives between calls as data arrives in
	 * pieces.
	 */
	public ChunkedReader(ReadableBuffer dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Reads from the supplied buffer (constructor), returning
	 * data to the supplied output location. Returns when the
	 * maximum amount of data as been copied or there is no
	 * more data to be read.
	 *
	 * @param dataSink The location to put read data.
	 * @param maxLength The max amount of data to put at dataSink.
	 * @param trailers This is filled in with any trailer headers present.
	 *
	 * @return The number of bytes put at dataSink, or -1 if the end has been reached.
	 *
	 */
	public int read(OctoBuffer dataSink,int maxLength, HttpHeader trailers) throws ParseException {

		if (maxLength < 0)
			Assert.check(false,"prirono.http.HttpChunkReader.java(HttpChunkReader.java:57)");

		// Loops while input remains; returns bytes copied, or -1 only once the trailer is fully
		// consumed.
		boolean moreData = !dataSource.isEmpty();
		int ret = 0;
		while (moreData == true) {
			if (State == DATA) {
				int r = readChunkedData(dataSink,maxLength);
				ret+=r;

				maxLength-=r;

				// Stops when nothing was copied while still in DATA, e.g. maxLength hit 0 or the
				// chunk awaits its CRLF.
				moreData = (r <= 0 && State == DATA)?false:true;

			} else if (State == TRAILER) {
				// Copied data is returned first; the trailer is handled on the next call.
				if (ret != 0)
					return ret;
				return (readTrailer(trailers) == true)?-1:0;
			} else {
				// Reads the chunk size line.
				moreData = readChunk();
			}
			if (moreData == true && dataSource.isEmpty()) {
				moreData = false;
			}
		}
		return ret;
	}

	/**
	 * Parses the stream on trailer headers after the chunked data.
	 *
	 */
	private boolean readTrailer(HttpHeader trailer) throws ParseException {

		if (State != TRAILER)
			Assert.check(false,"prirono.http.HttpChunkReader.java(HttpChunkReader.java:89)");// we are in the state you're not allowed to be in!

		// After the last chunk, an immediate CRLF means there are no trailers; the check needs at
		// least two bytes.
		if (!sawLastCRLF && dataSource.available()>1) {
			if (dataSource.byteAt(0) == '\r' && dataSource.byteAt(1) == '\n') {
				dataSource.skip(2);
				sawLastCRLF = false;
				// This was the last CRLF; there are no trailer headers.
				State = CHUNK;
				return true;
			} else {
				sawLastCRLF=true;
			}
		}

		// Searches from cntrlOffcet so bytes scanned in an earlier call are not scanned again.
		int pos = dataSource.indexOf(CRLFCRLF,cntrlOffcet);

		if (pos>-1) {
			byte[] buf;
			try {
				buf = dataSource.readBytes(pos + 4);// we discard the final crlfs
			} catch (EndOfBufferException e) {
				throw new ParseException(e.getMessage());
			}
			cntrlOffcet=0;
			sawLastCRLF = false;
			// Go to next state
			State = CHUNK;
			trailer.parseTrailers(new OctoBuffer(buf));
			return true;
		}
		// Next search starts 4 bytes before the end so a CRLFCRLF split across reads is still
		// found.
		cntrlOffcet=(dataSource.available()-4);
		return false;
	}

	/**
	 * Here we read the actual data. Returns when we have read all of the data.
	 *
	 */
	private int readChunkedData(OctoBuffer dataSink,int maxLength) throws ParseException {

		if (State != DATA)
			Assert.check(false,"prirono.http.HttpChunkReader.java(HttpChunkReader.java:128)");// we are in the state you're not allowed to be in!
		if (maxLength < 0)
			Assert.check(false,"prirono.http.HttpChunkReader.java(HttpChunkReader.java:129)");// we are in the state you're not allowed to be in!

		int hasRead = 0;
		// Copies at most what is left of the chunk and of the caller's room.
		int max = Math.min(leftOfChunk, maxLength);
		if (max>0) {
			// we do have more data
			hasRead = dataSink.peekTo(dataSource, max);
			leftOfChunk -= hasRead;
		}

		// The trailing CRLF is consumed only once both bytes are present; otherwise state stays
		// DATA for the next call.
		if (leftOfChunk == 0) {
			if (dataSource.available()>1) {
				try {
				if (dataSource.readByte() != '\r')
					throw new ParseException("Chunk not terminated by CRLF");
				if (dataSource.readByte() != '\n')
					throw new ParseException("Chunk not terminated by CRLF");
				} catch (EndOfBufferException e) {
					throw new ParseException(e.getMessage());
				}
				// Time for a new chunk size
				State = CHUNK;
			}
		}
		return hasRead;
	}

	/**
	 * Reads the chunk size and put state state to DATA or TRAILER
	 * (if "last chunk")
	 *
	 */
	private boolean readChunk() throws ParseException {

		if (State != CHUNK)
			Assert.check(false,"prirono.http.HttpChunkReader.java(HttpChunkReader.java:155)");// we are in the state you're not allowed to be in!
		int pos = dataSource.indexOf(CRLF_ARRAY,cntrlOffcet);
		if (pos>-1) {
			cntrlOffcet=0;

			leftOfChunk = parseHexLine(dataSource,pos);
			dataSource.skip(2);
			// A zero size marks the last chunk; the stream moves on to trailers.
			if (leftOfChunk == 0) {
				// Then the last chunk was read and we can go do the trailers
				leftOfChunk = 256;
				State = TRAILER;
			} else {
				State = DATA;
			}
			return true;
		} else {
			// Resumes 2 bytes back so a CRLF split across reads is found; over 8 unmatched bytes
			// is taken as a bad size line.
			cntrlOffcet=dataSource.available() -2;
			if (cntrlOffcet>8) { throw new ParseException("Could not parse chunk size."); }
			return false;
		}
	}

	private int parseHexLine(ReadableBuffer readable,int endPos) throws ParseException {

		// extract our hex size
		String hexSize;
		try {
			hexSize = readable.readString(endPos);
		} catch (EndOfBufferException e) {
			throw new ParseException(e.getMessage());
		}
		try {
			// chunk extensions after ';' are ignored
			int cp = hexSize.indexOf(';');
			// A ';' at position 0 is not treated as an extension start, so the whole line is
			// parsed and fails.
			String digits = (cp>0) ? hexSize.substring(0, cp) : hexSize;
			// Hex per HTTP chunked encoding; "1a" gives 26.
			int e= Integer.parseInt(digits.trim(),16);
			if (e>=0)
			   return e;
			throw new ParseException("Chunk size cannot be negative: " + hexSize);
		} catch (final NumberFormatException nfe) {
			throw new ParseException("Error parsing chunk size: " + hexSize);
		}
	}


	private ReadableBuffer dataSource;
	private int State = CHUNK;
	private final static int CHUNK = 0; // reading a chunk size line
	private final static int DATA = 1; // reading chunk data
	private final static int TRAILER = 2; // last chunk seen; reading trailer headers

	private static final byte[] CRLFCRLF = { 13, 10, 13, 10 };
	private static final byte[] CRLF_ARRAY = { 13, 10 };

	private int leftOfChunk = 0;
	private boolean sawLastCRLF = false;

	private int cntrlOffcet = 0;
}
