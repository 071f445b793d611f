package prirono;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import prirono.collections.util.HashMap;
import prirono.collections.util.IMapIterator;
import prirono.util.AbstractInput;
import prirono.util.AttributeParser;
import prirono.util.BinaryData;
import prirono.util.CharArrayBuilder;
import prirono.util.CharSource;
import prirono.util.ContextException;
import prirono.util.DataReader;
import prirono.util.DateValue;
import prirono.util.FileIO;
import prirono.util.OctoBuffer;
import prirono.util.StreamAdapter;
import prirono.util.StringCharReader;
import prirono.util.StringUtil;
import prirono.util.TextAppender;
import prirono.util.TextDecoding;
import prirono.util.Utf8Builder;

public abstract class HttpHeader {
    // HeaderName-Option -> String: Used when multiple occurrences will be bumped together, separated by the ','s
    protected final HashMap headers;
    protected final HashMap pragmas;
    /**
     * Null means no body; the body readers then return empty values instead of failing.
     */
    protected BinaryData body = null;

    public abstract String getVersion();

    /**
     * A bare option stores null as its value, and re-adding the same trimmed name replaces any
     * earlier value for it.
     */
    public final void addPragma(String rhsName) {
        pragmas.put(rhsName.trim(), null);
    }


    public final void setPragma(String rhsName, String pragmaOption) {
        if (rhsName == null || pragmaOption == null)
            Assert.check(false, "SetPragmaOption got nullpointer arguments.");
        pragmas.put(rhsName.trim(), pragmaOption.trim());
    }


    /**
     * Example "no-cache, a="x,y", b=2": the first segment has no '=' before its comma, so it
     * becomes bare "no-cache"; the next ends after the closing quote, giving a -> "x,y" with the
     * quotes kept; the last runs to the end, giving b -> 2. An empty string adds nothing.
     */
    public final void parsePragmaList(String pragmaValue) {
        int start = 0;
        while (start < pragmaValue.length()) {
            int slutcomma = pragmaValue.indexOf(',', start);
            if (slutcomma < 0)
                slutcomma = pragmaValue.length();
            // lighedstegn is searched with no upper bound, so an '=' that belongs to a later
            // option lands past slutcomma and the current option is treated as bare.
            int lighedstegn = pragmaValue.indexOf('=', start);
            if (lighedstegn < 0 || slutcomma < lighedstegn)
                addPragma(pragmaValue.substring(start, slutcomma));
            else {
                int citat = pragmaValue.indexOf('"', lighedstegn);
                // A quote only counts when it comes before the option's first comma; without a
                // closing quote the option still ends at that comma.
                if (citat >= 0 && citat < slutcomma) {
                    int citat2 = pragmaValue.indexOf('"', citat + 1);
                    if (citat2 >= 0) {
                        // A quoted value may contain ',', so the option ends at the first ',' after the closing quote
                        slutcomma = pragmaValue.indexOf(',', citat2 + 1);
                        if (slutcomma < 0)
                            slutcomma = pragmaValue.length();
                    }
                }
                String rhs = pragmaValue.substring(lighedstegn + 1, slutcomma);
                setPragma(pragmaValue.substring(start, lighedstegn), rhs);
            }
            // Stepping past the comma means a trailing comma ends the loop without adding an empty
            // option.
            start = slutcomma + 1;
        }
    }


    /**
     * Entries are joined with ", " in the map's iteration order; an empty map gives an empty
     * string.
     */
    public final String pragmasToString() {
        CharArrayBuilder respons = new CharArrayBuilder(pragmas.size() * 3 * 5);
        IMapIterator iter = pragmas.mapIterator();
        while (iter.hasNext()) {
            String rhsName = (String) iter.nextKey();
            String pragmaOption = (String) iter.value();
            if (pragmaOption != null) // rhs="1234"
                respons.appendText(rhsName).appendChar('=').appendText(pragmaOption);
            else
                respons.appendText(rhsName);
            if (iter.hasNext())
                respons.appendText(", ");
        }
        return respons.toString();
    }


    public final String removePragmas() {
        String respons = pragmasToString();
        pragmas.clear();
        return respons;
    }

    // ----------------------------------------------------------------------------------------------------------
    // ---------------------------------------- Header/Attribute  Readers  --------------------------------------
    // ----------------------------------------------------------------------------------------------------------

    public final String getHeader(HeaderName headerName) {
        if (headerName.sameName(HeaderName.PRAGMA))
            return pragmasToString();
        return (String) headers.get(headerName);
    }


    public final boolean hasHeader(HeaderName headerName) {
        if (headerName.sameName(HeaderName.PRAGMA))
            return pragmas.size() > 0;
        return headers.containsKey(headerName);
    }


    public final String removeHeader(HeaderName headerName) {
        if (headerName.sameName(HeaderName.PRAGMA))
            return removePragmas();
        return (String) headers.remove(headerName);
    }

    // ----------------------------------------------------------------------------------------------------------
    // ------------------------------------------ Header/Attribute  Writer New ----------------------------------
    // ----------------------------------------------------------------------------------------------------------


    public final void setHeader(HeaderName headerName, String rhs) {
        if (rhs == null)
            Assert.verify(false, "prirono.http.HttpHeader.java(HttpHeader.java:353)");
        if (HeaderName.PRAGMA.sameName(headerName)) {
            parsePragmaList(rhs);
            return;
        } else
            headers.put(headerName, rhs.trim());
    }


    public final void setHeaderNullable(HeaderName rhsName, String rhs) {
        if (rhs == null)
            removeHeader(rhsName);
        else
            setHeader(rhsName, rhs);
    }


    public final void setLongHeader(HeaderName rhsName, long rhs) {
        setHeader(rhsName, Long.toString(rhs));
    }


    /**
     * Repeated names are concatenated without a space: an existing "gzip" plus " br " becomes
     * "gzip,br".
     */
    public final void addHeader(HeaderName rhsName, String lhs) {
        if (HeaderName.PRAGMA.sameName(rhsName)) {
            parsePragmaList(lhs);
            return;
        }
        // Host is not accumulated; a later occurrence replaces the earlier one.
        if (HeaderName.HOST.sameName(rhsName)) {
            setTrailerHeader(lhs);
            return;
        }
        String old = (String) headers.get(rhsName);
        if (old == null) {
            headers.put(rhsName, lhs.trim());
            return;
        }
        headers.put(rhsName, old + "," + lhs.trim());
    }

    // ----------------------------------------------------------------------------------------------------------
    // --------------------------------------------- Header/Attribute Readers Special --------------------------------------
    // ----------------------------------------------------------------------------------------------------------


    public final String getHost() {
        return getHeader(HeaderName.HOST);
    }


    public final void setHost(String host) {
        setHeader(HeaderName.HOST, host);
    }

    /**
     * Returns -1 when the length is unknown; a missing header means 0 for RTSP versions and -1 for
     * anything else, including a null version.
     */
    public final long getContentLength() {
        String headerLength = getHeader(HeaderName.CONTENT_LENGTH);
        if (headerLength == null) {
            if (getVersion() != null && getVersion().startsWith("RTSP/"))
                return 0;
            else
                return -1;
        } else
            try {
                return AttributeParser.parseLength(headerLength);
            } catch (ContextException parseError) {
                ContextException err = parseError;
                // Put some handling of multiple headers with the same name.
                if (headerLength.indexOf(',') >= 0) {
                    // Examples after a failed whole-value parse: "10, 10" gives 10, "0, 25" gives
                    // 25, "10, 0" gives 10, and "10, 25" gives -1. A part that does not parse
                    // drops through to the final log and -1.
                    String[] headers = StringUtil.split(headerLength, ',', false);
                    if (headers.length > 0)
                        try {
                            long value = AttributeParser.parseLength(headers[0]);
                            for (int i = 1; i < headers.length; i++) {
                                long otherContentLength = AttributeParser.parseLength(headers[i]);
                                if (value != otherContentLength && otherContentLength != 0) {
                                    // We just found more than one value for the same header with http-length.
                                    if (value == 0)
                                        // We found headers with both 0 and another value. Use the other.
                                        value = otherContentLength;
                                    else {
                                        // We found at least 2 headers with different non-0 values.
                                        // Do not believe any of them.
                                        Log.log("Content-Length not valid: '" + headerLength
                                            + "'. Multple different values\n" + this, 5, "HttpHeader");
                                        return -1;
                                    }
                                }
                            }
                            Log.log("Content-Length not valid: '" + headerLength
                                + "'. Returns the value before ','\n" + this, 12, "HttpHeader");
                            return value;
                        } catch (ContextException valueError) {
                            err = valueError;
                        }
                }
                Log.log(err, "Content-Length not valid: '" + headerLength + "'. Returns -1.\n" + this, 5, "HttpHeader");
                return -1;
            }
    }


    /**
     * Called by writeHeaders at the point where Content-Length sits in the map; a chunked message
     * gets no Content-Length line even when one is stored.
     */
    protected final String buildContentLengthLine() {
        if (isChunked())
            return "";
        else {
            String headerLength = getHeader(HeaderName.CONTENT_LENGTH);
            if (headerLength == null && body == null)
                return "";
            else if (headerLength == null)
                return "Content-Length: " + body.digestLength() + "\r\n";
            else {
                long size;
                try {
                    // Unlike getContentLength this uses Long.parseLong, so a comma-joined value
                    // such as "10,10" lands in the catch and the line is left out; the stored text
                    // is written as is, not the body's length.
                    size = Long.parseLong(headerLength);
                } catch (NumberFormatException e) {
                    Log.log("Content-Length could not parse '" + headerLength + "', setting it to -1",
                        12, "HttpHeader");
                    size = -1;
                }
                if (size < 0) {
                    Log.log("Content-Length is < 0, setting it to nothing.", 15, "HttpHeader");
                    return "";
                } else {
                    return "Content-Length: " + headerLength + "\r\n";
                }
            }
        }
    }


    /**
     * Stores the trimmed value under Host, replacing any previous Host value.
     */
    public final void setTrailerHeader(String tullestreng) {
        headers.put(HeaderName.HOST, tullestreng.trim());
    }


    /**
     * A negative length removes the header, while 0 is stored as "0".
     */
    public final void setContentLength(long contentLength) {
        if (contentLength < 0)
            removeHeader(HeaderName.CONTENT_LENGTH);
        else
            setHeader(HeaderName.CONTENT_LENGTH, String.valueOf(contentLength));
    }


    public final void setContentType(String constantContentType) {
        if (constantContentType == null)
            removeHeader(HeaderName.CONTENT_TYPE);
        else
            setHeader(HeaderName.CONTENT_TYPE, constantContentType);
    }


    public final String getContentType() {
        return this.getHeader(HeaderName.CONTENT_TYPE);
    }


    /**
     * Example "Text/HTML; charset=utf-8" gives "text/html"; results are interned, so equal values
     * are the same String instance. A value starting with ';' is kept whole because the cut needs
     * semicolon > 0.
     */
    public final String getMediaType() {
        String contentType = getHeader(HeaderName.CONTENT_TYPE);
        if (contentType == null)
            return null;

        int semicolon = contentType.indexOf(';');
        if (semicolon > 0)
            contentType = contentType.substring(0, semicolon);
        return StringUtil.lowerCase(contentType.trim()).intern();
    }

    // ----------------------------------------------------------------------------------------------------------
    // ---------------------------------------- Header/Attribute  Readers  --------------------------------------
    // ----------------------------------------------------------------------------------------------------------


    public final void setDate(long currentTime) {
        setHeader(HeaderName.DATE, DateUtil.formatHttpDate(currentTime));
    }


    /**
     * Both a missing header and an unparseable date give null.
     */
    public final DateValue getDateHeader(HeaderName rhsName) {
        String dateline = getHeader(rhsName);
        if (dateline == null)
            return null;
        try {
            return DateUtil.parseDate(dateline);
        } catch (ContextException e) {
            return null;
        }
    }


    public final DateValue getDate() {
        return getDateHeader(HeaderName.DATE);
    }

    // ----------------------------------------------------------------------------------------------------------
    // -------------------------------------------- Body Readers ------------------------------------------------
    // ----------------------------------------------------------------------------------------------------------


    public final DataReader getBodyStream() {
        // Each call returns body.duplicate(); with no body it returns BinaryData.EMPTY.
        if (body == null)
            return BinaryData.EMPTY;
        else
            return body.duplicate();
    }


    public final String getBodyString() {
        if (body == null)
            return "";
        else
            return body.asString();
    }


    public final boolean hasBody() {
        if (body != null)
            return true;
        return false;
    }


    /**
     * Turns the body into characters in two steps: first undo Content-Encoding (gzip or x-gzip is
     * inflated, identity passes, any other value throws), then pick a decoder. A Content-Type with
     * parameters such as "text/html; charset=utf-8" goes to createDecoder; a plain "text/html" or
     * a missing type goes to the auto decoder.
     */
    public final CharSource getParsedContent() throws ContextException {
        if (body == null)
            return StringCharReader.EMPTY;
        DataReader reader = body.duplicate();
        String contentEncoding = getHeader(HeaderName.CONTENT_ENCODING);
        if (contentEncoding != null)
            if (contentEncoding.equalsIgnoreCase("gzip") || contentEncoding.equalsIgnoreCase("x-gzip")) {
                try {
                    // The inflated body is read fully into memory, with a limit of 10 * 1024 *
                    // 1024 = 10,485,760 passed to FileIO.readBytes.
                    reader = new OctoBuffer(FileIO.readBytes(StreamAdapter.wrap(new GZIPInputStream(reader.asInputStream())),
                        10 * 1024 * 1024));
                } catch (IOException e) {
                    throw new ContextException("Cannot unzip body: " + e.getMessage());
                }
            } else if (!contentEncoding.equalsIgnoreCase("identity"))
                throw new ContextException("Unknown Content-Encoding: " + contentEncoding);
        String contentType = getContentType();
        if (contentType != null && contentType.indexOf(';') >= 0) {
            try {
                return TextDecoding.createDecoder(contentType, reader);
            } catch (UnsupportedEncodingException e) {
                throw new ContextException("Unknown charset in content-type: " + contentType);
            }
        }
        return TextDecoding.createAutoDecoder(reader);
    }

    // ----------------------------------------------------------------------------------------------------------
    // --------------------------------------------- Body Writers -----------------------------------------------
    // ----------------------------------------------------------------------------------------------------------


    public final void setBody(byte[] data) {
        setBodyStream(new OctoBuffer(data));
    }


    public final void setBody(BinaryData data) {
        setBodyStream(data);
    }


    /**
     * The body as it is kept, or null when there is none.
     */
    public final BinaryData getBody() {
        return body;
    }


    /**
     * Drops the body; the Content-Length header is left as it is.
     */
    public final void removeBody() {
        this.body = null;
    }


    /**
     * Also sets Content-Length from digestLength, replacing any earlier value; the payload must
     * not be null, since digestLength is called on it.
     */
    public final void setBodyStream(BinaryData payloadStream) {
        this.body = payloadStream;
        setContentLength(payloadStream.digestLength());
    }


    /**
     * Hands the body to the caller and clears it here; Content-Length stays as it was.
     */
    public final BinaryData detachBody() {
        BinaryData streamB = body;
        body = null;
        return streamB;
    }

    // ----------------------------------------------------------------------------------------------------------
    // ------------------------------------------------ Output --------------------------------------------------
    // ----------------------------------------------------------------------------------------------------------


    public final int getBodyLength() {
        if (body == null)
            return 0;
        return body.digestLength();
    }


    protected abstract void writeStartLine(TextAppender target);


    protected final void writeHeaders(TextAppender target) {
        writeStartLine(target);
        {
            IMapIterator iterator = headers.mapIterator();
            while (iterator.hasNext()) {
                HeaderName rhsName = (HeaderName) iterator.nextKey();
                if (HeaderName.CONTENT_LENGTH.sameName(rhsName)) {
                    target.appendText(buildContentLengthLine());
                } else {
                    String pragmas = (String)iterator.value();
                    target.appendText(rhsName.text).appendText(": ").appendText(pragmas).appendText("\r\n");
                }
            }
        }
        {
            IMapIterator iterator = pragmas.mapIterator();
            while (iterator.hasNext()) {
                String rhsName = (String) iterator.nextKey();
                String pragmas = (String) iterator.value();
                if (pragmas != null)
                    target.appendText("Pragma: ").appendText(rhsName).appendChar('=').appendText(pragmas).appendText("\r\n");
                else
                    target.appendText("Pragma: ").appendText(rhsName).appendText("\r\n");
            }
        }
        target.appendText("\r\n");
    }


    public final void writeTo(OctoBuffer mainOut) {
        mainOut.ensureWritable(120 + 20 * pragmas.size() + 30 * headers.size() + getBodyLength());
        TextAppender target = new Utf8Builder(mainOut);
        writeHeaders(target);
        if (body != null && !body.isEmpty())
            if (isChunked()) {
                mainOut.writeString(Integer.toHexString(body.digestLength()));
                mainOut.writeLineBreak();
                // The cast requires the body object to also be a prirono.util.Weigher, or a
                // ClassCastException is thrown.
                mainOut.writeFrom((prirono.util.Weigher) body);
                mainOut.writeLineBreak();
                mainOut.writeString("0");
                mainOut.writeLineBreak();
                mainOut.writeLineBreak();
            } else
                mainOut.writeFrom((prirono.util.Weigher) body);
    }

    @Override
    public final String toString() {
        // Writes the head and then only a byte-count summary of the body; getContentLength puts
        // this text into its log messages.
        CharArrayBuilder target = new CharArrayBuilder(120 + 20 * pragmas.size() + 30 * headers.size());
        writeHeaders(target);
        if (getBodyLength() > 0)
            target.appendText("+ Data: " + getBodyLength() + " bytes.");
        return target.toString();
    }


    public final OctoBuffer toBytes() {
        OctoBuffer mainOut = new OctoBuffer(120 + 20 * pragmas.size() + 30 * headers.size() + getBodyLength());
        writeTo(mainOut);
        return mainOut;
    }


    /**
     * Builds only the head and blank line, leaving the body out.
     */
    public final OctoBuffer headerBytes() {
      OctoBuffer mainOut = new OctoBuffer(120 + 20 * pragmas.size() + 30 * headers.size());
      Utf8Builder target = new Utf8Builder(mainOut);
      writeHeaders(target);
      return mainOut;
   }

    // ------------------------------------------------------------------------------------------------------
    // ------------------------------------------------- Input ----------------------------------------------
    // ------------------------------------------------------------------------------------------------------


    protected static String readLine(AbstractInput input, CharArrayBuilder firstLineCollector)
        throws HttpException, IOException {
        // Each byte is cast straight to a char, so multi-byte UTF-8 is not decoded. The returned
        // line keeps its '\n' and any '\r', and EOF throws even partway through a line.
        firstLineCollector.clear();
        while (true) {
            int nextByte = input.read();
            if (nextByte < 0) {
                if (firstLineCollector.getLength() == 0)
                    Log.log("Stream closed before reading any bytes of http header",
                        12, "HttpHeader");
                else
                    Log.log("Reading next http line failed after "
                        + firstLineCollector.getLength() + " bytes: [\n" + firstLineCollector.toString() + "]",
                        138, "HttpHeader");
                throw new HttpException("EOF reached: not a full http line.");
            }
            char c = (char) nextByte;
            firstLineCollector.appendRawChar(c);
            if (c == '\n')
                return firstLineCollector.toString();
            // The check comes after the newline test, so a line whose '\n' is the 8193rd char is
            // still returned, while 8193 chars with no newline throw.
            if (firstLineCollector.getLength() > 8 * 1024)
                throw new HttpException("Http line is longer than allowed (8192 bytes): "
                    + firstLineCollector.toString());
        }
    }


    /**
     * Blank lines before the start line are skipped, so stray line breaks between messages are
     * tolerated. The start line is returned with its line terminator, and the headers are added to
     * this object as a side effect.
     */
    protected final String readHeaderBlock(AbstractInput input) throws HttpException, EOFException, IOException {
        CharArrayBuilder firstLineCollector = new CharArrayBuilder(4 * 8 * 2);
        String firstLine;
        do {
            firstLine = readLine(input, firstLineCollector);
        } while (firstLine.trim().length() == 0);

        parseHeaderLines(input, firstLineCollector, 2);
        return firstLine;
    }


    /**
     * Reads one line ahead so it can tell whether the next line continues the current header
     * before committing it. antalControlkaraktere seeds counter, which numbers lines in the log
     * and bounds the header count.
     */
    private void parseHeaderLines(AbstractInput input, CharArrayBuilder firstLineCollector, int antalControlkaraktere)
        throws HttpException, IOException {
        boolean ignoredPreviousHeader = false;
        int counter = antalControlkaraktere;

        //-- read the rest of the header
        String line = readLine(input, firstLineCollector);
        while (true) {
            String lineData = line;
            // A line of at most two chars, such as CRLF or a bare LF, ends the block.
            if (lineData.length() <= 2) {
                if (ignoredPreviousHeader)
                    Log.log("An error was seen; the modified http header (" + "Note: The first line is a default value):\n" + this,
                        12, "HttpHeader");
                return;
            }
            while (true) {
                line = readLine(input, firstLineCollector);
                // readLine always returns at least the '\n', so charAt(0) is safe. Example: "X-A:
                // one" followed by "  two" is merged into "X-A: one two".
                if (line.charAt(0) != ' ' && line.charAt(0) != '\t') {
                    int colon = lineData.indexOf(':');
                    // A line with no colon is dropped and the flag makes the end of the block log
                    // the resulting header.
                    if (colon < 0) {
                        ignoredPreviousHeader = true;
                        Log.log("Dropping strange http line " + counter + ": " + lineData, 12, "HttpHeader");
                    } else {
                        String rhsName = lineData.substring(0, colon).trim();
                        String lhs = lineData.substring(colon + 1).trim();
                        addHeader(HeaderName.find(rhsName), lhs);
                    }
                    // The header is added before this check; starting at 2, the 128th header line
                    // throws, and starting at 1 the 129th does.
                    if (counter++ > 128)
                        throw new HttpException("Too many lines in the http header.");
                    break;
                }
                // A line starting with whitespace continues the previous header line
                lineData = lineData.trim() + " " + line.trim();
            }
        }
    }


    /**
     * Builds new map instances from the source's maps, but assigns the same body object, so both
     * headers refer to one BinaryData.
     */
    protected HttpHeader(HttpHeader payload) {
        headers = new HashMap(payload.headers);
        pragmas = new HashMap(payload.pragmas);
        body = payload.body;
    }


    protected HttpHeader() {
        headers = new HashMap(7);
        pragmas = new HashMap(7);
    }


    public abstract boolean isRequest();


    /**
     * Only an exact, case-insensitive "chunked" matches, so "gzip, chunked" gives false.
     */
    public final boolean isChunked() {
        String val = getHeader(HeaderName.TRANSFER_ENCODING);
        if (val != null && val.equalsIgnoreCase("chunked"))
            return true;
        return false;
    }


    /**
     * Trailer lines go through addHeader and merge with the existing headers. Errors are logged
     * and swallowed, so headers added before a failure remain.
     */
    public final void parseTrailers(DataReader payload) {
        CharArrayBuilder firstLineCollector = new CharArrayBuilder(8 * 4);
            try {
                parseHeaderLines(payload.asInputStream(), firstLineCollector, 1);
            } catch (HttpException err) {
                Log.log("Error parsing HTTP trailers", 12, "HttpHeader");
            } catch (IOException err) {
                Log.log("Error parsing HTTP trailers", 12, "HttpHeader");
            }
    }

    /**
     * Drops Proxy-Connection and strips close and keep-alive tokens from Connection: "Keep-Alive,
     * Upgrade" becomes "Upgrade". A list made only of those tokens, such as "close, keep-alive",
     * is stored as an empty string.
     */
    public final void normalizeConnection() {
        removeHeader(HeaderName.PROXY_CONNECTION);
        String connectionValue = getHeader(HeaderName.CONNECTION);
        if (connectionValue != null)
            if (connectionValue.equalsIgnoreCase("close") || connectionValue.equalsIgnoreCase("keep-alive")) {
                removeHeader(HeaderName.CONNECTION);
            } else if (connectionValue.indexOf(',') >= 0) {
                String[] connList = StringUtil.split(connectionValue, ',', false);
                boolean needToRebuild = false;
                // Used only as the builder's initial capacity.
                int internalLength = 0;
                for (int conI = 0; conI < connList.length; conI++) {
                    String tag = connList[conI].trim();
                    if (tag.equalsIgnoreCase("close") || tag.equalsIgnoreCase("keep-alive")) {
                        connList[conI] = null;
                        needToRebuild = true;
                    } else
                        internalLength += 2 + tag.length();
                }
                if (needToRebuild) {
                    CharArrayBuilder newConnWriter = new CharArrayBuilder(internalLength);
                    for (String tag : connList) {
                        if (tag != null) {
                            if (!newConnWriter.isEmpty())
                                newConnWriter.appendText(", ");
                            newConnWriter.appendText(tag);
                        }
                    }
                    setHeader(HeaderName.CONNECTION, newConnWriter.toString());
                }
            }
    }


    /**
     * The first matching token wins from left to right: "keep-alive, close" gives TRUE. A missing
     * header or no matching token gives null.
     */
    private static Boolean parseConnectionFlag(String connValue) {
        if (connValue == null)
            return null;
        for (String tag : StringUtil.split(connValue, ',', false)) {
            tag = tag.trim();
            if (tag.equalsIgnoreCase("close"))
                return Boolean.FALSE;
            if (tag.equalsIgnoreCase("keep-alive"))
                return Boolean.TRUE;
        }
        return null;
    }


    /**
     * A close in either header gives false, and keep-alive in Connection gives true; keep-alive in
     * Proxy-Connection alone does not count. Otherwise any non-null version other than HTTP/1.0
     * gives true, so HTTP/1.1 and RTSP default to keep-alive, and a null version gives false.
     */
    public final boolean isKeepAlive() {
        Boolean headerKeepAlive = parseConnectionFlag(getHeader(HeaderName.CONNECTION));
        Boolean proxyKeepAlive = parseConnectionFlag(getHeader(HeaderName.PROXY_CONNECTION));
        if (headerKeepAlive == Boolean.FALSE || proxyKeepAlive == Boolean.FALSE)
            return false;
        if (headerKeepAlive == Boolean.TRUE)
            return true;
        String version = getVersion();
        if (version != null && !version.equalsIgnoreCase("HTTP/1.0"))
            return true;
        return false;
    }
}
