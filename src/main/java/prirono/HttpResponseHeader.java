/*
 * Holds the status line of an HTTP response on top of the shared header handling: protocol,
 * numeric code and reason phrase. It is either parsed from raw bytes or an input, or built with
 * setStatus, which also produces a small HTML error body. getContentLength works out the body size
 * from the method, the status, Content-Length and, for 206, Content-Range. writeStartLine writes
 * the status line back out.
 */
package prirono;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import prirono.util.AbstractInput;
import prirono.util.AttributeParser;
import prirono.util.ContextException;
import prirono.util.InputStreams;
import prirono.util.StringUtil;
import prirono.util.TextAppender;
import prirono.util.Utf8Builder;
import prirono.util.xml.XmlUtil;

public final class HttpResponseHeader extends HttpHeader
{

    @Override
    public boolean isRequest()
    {
        return false;
    }

    @Override
    public String getVersion()
    {
        return protocol;
    }
    public void setProtocol(String p_protocol)
    {
        protocol= p_protocol;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public void setStatusCode(int p_code)
    {
        statusCode= p_code;
        // Changing the code also resets the reason phrase to the standard text for that code.
        setReasonPhrase(HttpUtil.getStatusText(p_code));
    }
    public void setReasonPhrase(String p_phrase)
    {
        reasonPhrase= p_phrase;
    }

    /**
     * These defaults describe a 500 reply, which the no-argument constructor keeps.
     */
    private String protocol= "HTTP/1.0";
    private int statusCode= 500;
    private String reasonPhrase= "Internal Server Error";

    public String getStatusLine()
    {
	// Unlike writeStartLine, the protocol is left out, so this gives for example "404 Not Found".
	return statusCode+" "+reasonPhrase;
    }

    public String getReasonPhrase()
    {
	return reasonPhrase;
    }

    @Override
    protected void writeStartLine(TextAppender buf)
    {
	buf.appendText(protocol).appendChar(' ').appendInt(statusCode).appendChar(' ').appendText(reasonPhrase).appendText("\r\n");
    }

    public long getContentLength(String reqMeth)
    {
	// When reqMeth is "HEAD", or the status is below 100, 204 or 304, the result is 0 before any
	// header is read.
	if (reqMeth=="HEAD") return 0;
	if (statusCode<100
	    || statusCode==204
	    || statusCode==304) return 0;
	long rc= getContentLength();
	if (rc>=0) return rc;

	// For "bytes 100-199/1000", substring(6, i) is "100-199", which splits into 100 and 199,
	// giving 199+1-100 = 100 bytes.
	if (statusCode==206) {
	    String stuff= getHeader(HeaderName.CONTENT_RANGE);

	    if (stuff==null) return -1;
	    stuff= stuff.trim();
	    int i= stuff.indexOf("/");

	    if (stuff.startsWith("bytes ") && i>0) {
                String[] r= StringUtil.split(stuff.substring(6, i), '-', true);
                // Any other shape, an end before the start or an unparsable number gives -1,
                // meaning unknown.
                if (r.length!=2) return -1;
                long startOfRange;
                long endOfRange;
		try {
		    startOfRange=
                        AttributeParser.parseLong(r[0].trim());
                    endOfRange= AttributeParser.parseLong(r[1].trim());

                    if (endOfRange<startOfRange) return -1;
                }
		catch(ContextException e) { return -1; }
                return endOfRange+1-startOfRange;
            }
	}
	return -1; // Unknown size
    }
    /**
     * For "HTTP/1.1 200 OK", protocol is "HTTP/1.1", the code is 200 and the reason is "OK"; an
     * empty reason falls back to the standard text.
     */
    private void parseStatusLine(String line) throws ParseError
    {
        int p= line.indexOf(' ');
	if (p<0)
	    throw new ParseError
		("The first"+" http line is not valid: odd protocol: "+line);
        protocol= line.substring(0, p).trim();
        String rest= line.substring(p).trim();
        p= rest.indexOf(' ');
        // With no second space, only "HTTP/1.1 404" is accepted, with a trimmed length of 8+1+3 =
        // 12; p then covers the whole rest, so the reason comes out empty.
        if (p<0) {
            // Accept a bare three digit status code without message
            if (line.trim().length()!=protocol.length()
                +1+3) {
                throw new ParseError
		    ("The first"+" http line is not valid: Missing message in: "+
		     line);
            }
	    else {
		Log.log("Missing"+" space before message in response http line: "+line, 15, "HttpResponse");
		p= rest.length();
            }
        }
	String code= rest.substring(0, p).trim();
        try {
	    statusCode= Integer.parseInt(code);
	} catch(NumberFormatException e) {
	    throw new ParseError
		("The first"+" Http line is not valid: parse error at code"+
		 " number: "+line);
	}
        reasonPhrase= rest.substring(p).trim();
        if (reasonPhrase.length()==0) {
            reasonPhrase= HttpUtil.getStatusText(statusCode);
        }
    }
    /** Parse a header that *must* appear on this format.*/
    public HttpResponseHeader(AbstractInput p_is)
        throws ParseError, IOException
    {
	// The line returned by readHeaderBlock is parsed as the status line.
	parseStatusLine(readHeaderBlock(p_is));
    }

    public HttpResponseHeader(byte[] p_data) throws ParseError
    {
	try {
	    parseStatusLine(readHeaderBlock(InputStreams.wrap(new ByteArrayInputStream(p_data))));
	} catch(IOException e) {
	    throw new ParseError("Not a correct HttpResponseHeader: "+e.getMessage());
	}
    }

    /** A default constructor, defaults for a status code of 500 applied. */
    public HttpResponseHeader()
    {
        super();
    }

    public HttpResponseHeader(int p_status, String p_html)
    {
        setStatus(p_status, p_html);
    }

    /** Set the status and, except for 204 and 304, an HTML body showing the escaped text. */
    public void setStatus(int p_status, String p_html)
    {
        statusCode= p_status;

	// A null text falls back to the standard status text, which then serves both as the reason and
	// as the body text.
	if (p_html==null) p_html= HttpUtil.getStatusText(p_status);
	boolean isAscii= StringUtil.isAscii(p_html);

	setStatusCode(p_status);
	// The caller's text becomes the reason phrase only when it is ASCII, shorter than 75
	// characters and on a single line; otherwise the standard text is kept.
	if (isAscii && p_html.length()<75 && p_html.indexOf('\n')<0) {
	    reasonPhrase= p_html;
	}
	else {
	    reasonPhrase= HttpUtil.getStatusText(p_status);
	}
	// 204 and 304 replies carry no body, so any body, length and type are removed.
	if (p_status==304
	    || p_status==204) {
	    removeBody();
	    setContentLength(-1L);
	    setContentType(null);
	}
	else {
	    // us-ascii is declared only when the text is pure ASCII, and utf-8 otherwise.
	    String charset= isAscii ? "us-ascii" : "utf-8";
	    String type= "text/html"+"; charset="+charset;
	    setContentType(type);
	    Utf8Builder x= new Utf8Builder();
	    x.appendText("<html><head>\r\n  <title>").appendInt(p_status).appendChar(' ');
	    XmlUtil.escapeInto(x, reasonPhrase, "<", true, null);
	    x.appendText("</title>\r\n  <meta"+" http-equiv=\"Content-Type\" "
		+"content=\"");
	    x.appendText(type).appendText("\">\r\n</head>\r\n<body style='background: #660000; color: #FFFF00'><h1>");
	    x.appendInt(p_status).appendChar(' ');
	    XmlUtil.escapeInto(x, reasonPhrase, "<", true, null);
	    x.appendText("</h1>\r\n<pre style='color: #AAFFFF'>\r\n");
	    XmlUtil.escapeInto(x, p_html, "<", true, null);
	    x.appendText("\r\n</pre>\r\n");
	    // Pad short bodies to at least 500 bytes
	    if (x.buffer.length()<500) {
		x.appendText("<!--"+"Padding for IE ");
		int running= 5;
		while(x.buffer.length()<500) {
		    x.appendText("bla");
		    running++;
		    if (running%24==0) x.appendText("\r\n    ");
		}
		x.appendText("-->\r\n");
	    }
	    x.appendText("</body></html>\r\n");
	    super.setBodyStream(x.buffer);
        }
    }

    /**
     * The server's time from the Date header, in milliseconds since the epoch; 0 when the reply
     * has no Date header or it cannot be read.
     */
    public long getServerTime()
    {
	String date= getHeader(HeaderName.DATE);
	if (date==null) return 0;
	try {
	    return prirono.util.OffsetDateTime.parse(date, 0).instantMillis;
	} catch (ContextException e) {
	    return 0;
	}
    }
}
