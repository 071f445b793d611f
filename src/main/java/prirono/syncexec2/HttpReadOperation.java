package prirono.syncexec2;

import prirono.ByteStream;
import prirono.Cancellable;
import prirono.ThrottleControl;
import prirono.util.OctoBuffer;

/**
 * Reads one HTTP message from a stream: the header through the parser, then the body into the
 * buffer, until the parser says the message is complete (40001), the stream ends too early
 * (40103) or the data cannot be parsed (40104). The optional counter gets every byte read.
 */
public class HttpReadOperation extends MappedOperation
{
  private final ByteStream channel;
  private final HttpParser parser;
  private final OctoBuffer buffer;
  private final ThrottleControl counter;
  private final Cancellable reader = new HttpReadCallback( this );

  public HttpReadOperation( ByteStream channel, HttpParser parser, OctoBuffer buffer, ThrottleControl counter )
  {
    super( channel.getComponent() );
    this.channel = channel;
    this.parser = parser;
    this.buffer = buffer;
    this.counter = counter;
    // The read cannot outlive the stream it reads from.
    attachWaitingChild( channel );
  }

  @Override
  protected void doStart()
  {
    if( !isRunning() )
      return;
    bindListener( channel, reader );
    // Data that is there already is read at once.
    reader.cancel();
  }

  public final OctoBuffer getBuffer()
  {
    return buffer;
  }

  static boolean isReadingHeader( HttpReadOperation op )
  {
    return !op.parser.isHeaderDone();
  }

  static HttpParser getParser( HttpReadOperation op )
  {
    return op.parser;
  }

  static ByteStream getChannel( HttpReadOperation op )
  {
    return op.channel;
  }

  static OctoBuffer getBuffer( HttpReadOperation op )
  {
    return op.buffer;
  }

  static ThrottleControl getCounter( HttpReadOperation op )
  {
    return op.counter;
  }

  static void finish( HttpReadOperation op, int code )
  {
    op.shutdown( code, code == 40001 ? Reasons.DEFAULT : Reasons.reasonFor( code ) );
  }
}
