package prirono.syncexec2;

import prirono.Cancellable;
import prirono.DataChannel;
import prirono.HttpHeader;
import prirono.HttpMessageReader;
import prirono.Log;
import prirono.StreamLink;
import prirono.util.ContextException;
import prirono.util.OctoBuffer;

/**
 * Reads HTTP messages from a session: headers and bodies, one after the other, through an
 * HttpMessageReader fed with what the session delivers. The cancellable set on it is called
 * each time the session has data. Running it takes it off the session.
 */
public final class HeaderReader implements Runnable, StreamLink
{
  private final DataChannel session;
  private final OctoBuffer input = new OctoBuffer();
  private final HttpMessageReader reader;
  private Cancellable cancellable;
  private boolean listening = false;

  public HeaderReader( DataChannel session, boolean isRequest, int maxHeaderSize )
  {
    this.session = session;
    this.reader = new HttpMessageReader( input, isRequest, maxHeaderSize );
  }

  /**
   * The cancellable is called each time the session has data.
   */
  public void setCancellable( Cancellable target )
  {
    cancellable = target;
    if( !listening )
    {
      session.addListener( this );
      listening = true;
    }
  }

  /**
   * Takes the cancellable off, if it is the one set; null takes off any.
   */
  public void clearCancellable( Cancellable target )
  {
    if( target == null || target == cancellable )
      cancellable = null;
  }

  /**
   * The state of the reader: 0 expects a header, 1 to 4 read a body.
   */
  public int getState()
  {
    pull();
    return reader.getState();
  }

  /**
   * Reads body data into the buffer: the bytes read, 0 if none is there yet, -1 once the body
   * is over.
   */
  public int read( OctoBuffer buffer, int maxRead )
  {
    pull();
    try
    {
      return reader.readBody( buffer, maxRead );
    }
    catch( ContextException e )
    {
      Log.log( e, "Bad HTTP body from " + session, 12, "HTTPstack" );
      return -1;
    }
  }

  /**
   * The next header, or null while it is not complete. With skipBody, its body is read and
   * dropped as far as it is there.
   */
  public Object takeReply( boolean skipBody )
  {
    pull();
    final HttpHeader h;
    try
    {
      h = reader.readHeader( false );
    }
    catch( ContextException e )
    {
      Log.log( e, "Bad HTTP header from " + session, 12, "HTTPstack" );
      return null;
    }
    if( h != null && skipBody )
    {
      final OctoBuffer scratch = new OctoBuffer();
      while( reader.getState() != 0 && read( scratch, 32768 ) > 0 )
        scratch.clear();
    }
    return h;
  }

  /**
   * The session has data.
   */
  public void release()
  {
    pull();
    if( cancellable != null )
      cancellable.cancel();
  }

  /**
   * Takes the reader off the session.
   */
  public void run()
  {
    cancellable = null;
    if( listening )
    {
      listening = false;
      session.removeListener( this );
    }
  }

  /**
   * Moves what the session has into the input.
   */
  private void pull()
  {
    final byte[] chunk = new byte[2048];
    int n;
    while( (n = session.readBytes( chunk, 0, chunk.length )) > 0 )
      input.writeBytesRange( chunk, 0, n );
  }

  @Override
  public String toString()
  {
    return "HeaderReader on " + session;
  }
}
