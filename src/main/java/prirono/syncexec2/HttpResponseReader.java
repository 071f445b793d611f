package prirono.syncexec2;

import prirono.DataChannel;
import prirono.HttpHeader;
import prirono.HttpMessageReader;
import prirono.HttpResponseHeader;
import prirono.StreamLink;
import prirono.util.ContextException;
import prirono.util.OctoBuffer;

/**
 * Reads one HTTP message header from a channel. It finishes with 40001 once the header is there,
 * with 40103 if the channel ends first and with 40104 if the header cannot be parsed. With retry,
 * interim (1xx) responses are skipped and the next header is read; with closeAfter, the channel's
 * output is closed once the header is read.
 */
public class HttpResponseReader extends MappedOperation
{
  /**
   * Largest header accepted, in bytes.
   */
  private static final int MAX_HEADER = 32768;

  private final DataChannel channel;
  private final OctoBuffer input = new OctoBuffer();
  private final HttpMessageReader parser;
  private final boolean closeAfter;
  private final boolean retry;
  private final StreamLink handler = new ReadyHandler( this );
  private HttpHeader header;

  public HttpResponseReader( DataChannel channel, boolean isRequest, boolean closeAfter, boolean retry )
  {
    super( channel.getComponent() );
    this.channel = channel;
    this.parser = new HttpMessageReader( input, isRequest, MAX_HEADER );
    this.closeAfter = closeAfter;
    this.retry = retry;
    // The read cannot outlive the channel it reads from.
    attachWaitingChild( channel );
  }

  @Override
  protected void doStart()
  {
    if( !isRunning() )
      return;
    bindHandler( channel, handler );
    readAvailable();
  }

  /**
   * The header read, or null while there is none; a response header for a response reader.
   */
  public final HttpResponseHeader getResponse()
  {
    return header instanceof HttpResponseHeader ? (HttpResponseHeader) header : null;
  }

  /**
   * The header read, or null while there is none.
   */
  public final HttpHeader getHeader()
  {
    return header;
  }

  /**
   * Takes what the channel has and parses as far as it goes.
   */
  final void readAvailable()
  {
    final byte[] chunk = new byte[2048];
    while( !isShutdown() )
    {
      final int n = channel.readBytes( chunk, 0, chunk.length );
      if( n < 0 )
      {
        shutdown( 40103, Reasons.reasonWithText( 40103, "channel ended before the HTTP header" ) );
        return;
      }
      if( n > 0 )
        input.writeBytesRange( chunk, 0, n );
      HttpHeader h;
      try
      {
        h = parser.readHeader( false );
      }
      catch( ContextException e )
      {
        shutdown( 40104, Reasons.reasonWithText( 40104, "bad HTTP header: " + e.getMessage() ) );
        return;
      }
      if( h != null )
      {
        if( retry && h instanceof HttpResponseHeader && isInterim( (HttpResponseHeader) h ) )
          continue;
        header = h;
        unbindHandler( channel, handler );
        if( closeAfter )
          channel.closeOutput();
        shutdown( 40001, Reasons.DEFAULT );
        return;
      }
      if( n == 0 )
        return;
    }
  }

  private static boolean isInterim( HttpResponseHeader h )
  {
    final int code = h.getStatusCode();
    return code >= 100 && code < 200;
  }

  @Override
  public String toString()
  {
    return "HTTP header reader on " + channel;
  }

  /**
   * Called when the channel has data.
   */
  private static final class ReadyHandler implements StreamLink
  {
    private final HttpResponseReader owner;

    ReadyHandler( HttpResponseReader owner )
    {
      this.owner = owner;
    }

    public void release()
    {
      owner.readAvailable();
    }
  }
}
