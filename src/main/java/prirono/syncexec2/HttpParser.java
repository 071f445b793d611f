package prirono.syncexec2;

import prirono.HttpHeader;
import prirono.HttpRequestHeader;
import prirono.HttpResponseHeader;
import prirono.util.BaseCodec;
import prirono.util.ContextException;
import prirono.util.OctoBuffer;

/**
 * Parses the HTTP messages of one channel as they come in: the header byte by byte until the
 * empty line, then counts the body against its length. A timeout closes the channel if no header
 * is complete in time; such a close is one of ours.
 */
public final class HttpParser
{
  /**
   * Largest header accepted, in bytes.
   */
  private static final int MAX_HEADER = 32768;

  private final HttpChannel channel;
  private final OctoBuffer headerBytes = new OctoBuffer();
  /**
   * How much of the CR LF CR LF that ends the header has been seen.
   */
  private int matched = 0;
  private HttpHeader header;
  /**
   * The length of the body, or -1 if it runs to the end of the stream.
   */
  private long bodyLength = -1;
  private long bodyRead = 0;
  private boolean closedLocally = false;
  private final Runnable timeoutTask = new HeaderTimeout( this );

  public HttpParser( HttpChannel channel )
  {
    this.channel = channel;
  }

  /**
   * Closes the channel unless a header is complete within the time.
   */
  public void setTimeout( int milliSeconds )
  {
    channel.component.cancel( timeoutTask );
    channel.component.scheduleAfter( milliSeconds, timeoutTask );
  }

  /**
   * True if the channel was closed by us rather than by the peer or an error.
   */
  public boolean wasClosedLocally()
  {
    return closedLocally;
  }

  /**
   * Gets ready for the next message on the channel.
   */
  public void reset()
  {
    channel.component.cancel( timeoutTask );
    headerBytes.clear();
    matched = 0;
    header = null;
    bodyLength = -1;
    bodyRead = 0;
    closedLocally = false;
  }

  public boolean isHeaderDone()
  {
    return header != null;
  }

  /**
   * The header parsed, or null while it is not complete.
   */
  public HttpHeader getHeader()
  {
    return header;
  }

  /**
   * Takes one byte: a header byte until the header is complete, a body byte after.
   */
  public void parse( byte b ) throws ContextException
  {
    if( header != null )
    {
      bodyRead++;
      return;
    }
    headerBytes.writeByte( b );
    final int expected = (matched % 2 == 0) ? '\r' : '\n';
    if( b == expected )
      matched++;
    else
      matched = (b == '\r') ? 1 : 0;
    if( matched == 4 )
      buildHeader();
    else if( headerBytes.remaining() > MAX_HEADER )
      throw new ContextException( "HTTP header too large (" + headerBytes.remaining() + " bytes)" );
  }

  /**
   * Takes the header bytes from the front of the buffer while the header is not complete; what
   * the buffer holds after the header counts as body read.
   */
  public void parse( OctoBuffer buffer ) throws ContextException
  {
    while( header == null && !buffer.isEmpty() )
      parse( buffer.readByte() );
    if( header != null )
      bodyRead = buffer.remaining();
  }

  /**
   * Body bytes still to come: -1 while that is not known, 0 once the message is complete.
   */
  public long remaining()
  {
    if( header == null || bodyLength < 0 )
      return -1;
    return Math.max( 0, bodyLength - bodyRead );
  }

  private void buildHeader() throws ContextException
  {
    channel.component.cancel( timeoutTask );
    final byte[] bytes = headerBytes.drainAll();
    final HttpHeader h;
    try
    {
      if( BaseCodec.bytesToStringRange( bytes, 0, Math.min( 5, bytes.length ) ).equals( "HTTP/" ) )
        h = new HttpResponseHeader( bytes );
      else
        h = new HttpRequestHeader( bytes );
    }
    catch( ContextException e )
    {
      throw e;
    }
    catch( Exception e )
    {
      throw new ContextException( "Bad HTTP header: " + e.getMessage() );
    }
    long length = h.getContentLength();
    if( h instanceof HttpRequestHeader )
    {
      // A request without a length has no body.
      if( length < 0 && !h.isChunked() )
        length = 0;
    }
    else
    {
      final int status = ((HttpResponseHeader) h).getStatusCode();
      if( (status >= 100 && status < 200) || status == 204 || status == 304 )
        length = 0;
    }
    bodyLength = h.isChunked() ? -1 : length;
    bodyRead = 0;
    header = h;
  }

  /**
   * Closes the channel when no header is complete in time.
   */
  final void onTimeout()
  {
    if( header != null || channel.closed )
      return;
    closedLocally = true;
    channel.close();
  }

  /**
   * Runs when the header timeout is over.
   */
  private static final class HeaderTimeout implements Runnable
  {
    private final HttpParser parser;

    HeaderTimeout( HttpParser parser )
    {
      this.parser = parser;
    }

    public void run()
    {
      parser.onTimeout();
    }
  }
}
