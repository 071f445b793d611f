package prirono.syncexec2;

import prirono.DataChannel;
import prirono.HttpRequestHeader;
import prirono.StreamLink;
import prirono.collections.util.HashMap;
import prirono.collections.util.InsertionOrderSet;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * One HTTP exchange on a channel: the request it serves, input that arrived with it and has not
 * been consumed, and options set for it. Listeners run each time the channel has data for the
 * session; the session ends with its channel.
 */
public class HttpSession extends MappedOperation
{
  private final DataChannel channel;
  /**
   * True for the server side of the exchange.
   */
  private final boolean server;
  private HttpRequestHeader request;
  /**
   * Input that was read before the session took over the channel; it comes first.
   */
  private final OctoBuffer input = new OctoBuffer();
  private final HashMap options = new HashMap( 4 );
  private final InsertionOrderSet listeners = new InsertionOrderSet( 2 );
  private final StreamLink handler = new DataHandler( this );

  public HttpSession( DataChannel channel, boolean server )
  {
    super( channel.getComponent() );
    this.channel = channel;
    this.server = server;
    // The session cannot outlive its channel.
    attachWaitingChild( channel );
  }

  @Override
  protected void doStart()
  {
    if( isRunning() )
      bindHandler( channel, handler );
  }

  /**
   * True once the session has ended.
   */
  public final boolean isStopped()
  {
    return isShutdown();
  }

  public final DataChannel getChannel()
  {
    return channel;
  }

  public final void setRequest( HttpRequestHeader request )
  {
    this.request = request;
  }

  /**
   * Puts data in front of the input that is still to be consumed.
   */
  public final void prependInput( DataReader data )
  {
    if( data != null )
      input.prependBytes( data.toByteArray() );
  }

  /**
   * The value of the option, or the fallback if it is not set.
   */
  public final Object getOption( int key, Object fallback )
  {
    final Object v = options.get( new Integer( key ) );
    return v == null ? fallback : v;
  }

  public final void setOption( int key, Object value )
  {
    options.put( new Integer( key ), value );
  }

  /**
   * Hands the input that is still buffered to the sink and returns the channel the rest comes
   * from.
   */
  public final DataChannel openStream( OctoBuffer sink )
  {
    if( !input.isEmpty() )
      sink.writeBytes( input.drainAll() );
    return channel;
  }

  /**
   * The listener runs each time the channel has data for the session.
   */
  public final boolean addListener( Runnable listener )
  {
    return listeners.add( listener );
  }

  public final boolean removeListener( Runnable listener )
  {
    return listeners.remove( listener );
  }

  final void fireListeners()
  {
    final Object[] all = listeners.keys();
    for( int i = 0; i < all.length && !isShutdown(); i++ )
      ((Runnable) all[i]).run();
  }

  @Override
  public String toString()
  {
    return (server ? "HTTP server session" : "HTTP client session") + (request != null ? " for " + request.getFile() : "") + " on " + channel;
  }

  /**
   * Called when the channel has data.
   */
  private static final class DataHandler implements StreamLink
  {
    private final HttpSession owner;

    DataHandler( HttpSession owner )
    {
      this.owner = owner;
    }

    public void release()
    {
      owner.fireListeners();
    }
  }
}
