package prirono.syncexec2;

import prirono.DataChannel;
import prirono.HttpResponseHeader;
import prirono.Log;

/**
 * Reads the HTTP response to a request; the handler runs once the reader is done. A response
 * whose body is longer than the limit is reported.
 */
public final class ResponseReader extends HttpResponseReader
{
  private final long maxBody;

  public ResponseReader( DataChannel channel, boolean isRequest, boolean closeAfter, boolean retry, int maxBody, RangeHandler handler )
  {
    super( channel, isRequest, closeAfter, retry );
    this.maxBody = maxBody;
    registerRunnable( handler );
  }

  @Override
  protected void cleanup()
  {
    final HttpResponseHeader response = getResponse();
    if( response != null )
    {
      final long length = response.getContentLength( "GET" );
      if( length > maxBody )
        Log.log( "Response of " + length + " bytes on " + this + " exceeds the limit of " + maxBody, 10, "StdShtdn" );
    }
    super.cleanup();
  }
}
