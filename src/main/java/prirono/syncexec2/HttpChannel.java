package prirono.syncexec2;

import prirono.Cancellable;
import prirono.ConfigNode;
import prirono.util.OctoBuffer;

/**
 * An incoming HTTP connection as its request reader sees it. The read state tells what the
 * channel has: 0 a request header, 1 data to discard, 2 a close by the client.
 */
public abstract class HttpChannel
{
  /**
   * The component the channel runs on.
   */
  public final SyncTSComponent component;

  /**
   * True once the channel is closed.
   */
  public boolean closed;

  protected HttpChannel( SyncTSComponent component )
  {
    this.component = component;
  }

  /**
   * The peer of the connection.
   */
  public abstract ConfigNode getRemote();

  /**
   * The runnable runs when the channel closes.
   */
  public abstract void setOnClose( Runnable onClose );

  public abstract void addReadListener( Cancellable listener );

  public abstract void removeReadListener( Cancellable listener );

  /**
   * Stops calling the listener and hands the channel on.
   */
  public abstract void detach( Cancellable listener );

  /**
   * Why the channel failed, or null.
   */
  public abstract String getError();

  public abstract int getState();

  /**
   * The request header read, or null while there is none.
   */
  public abstract Object getRequest();

  /**
   * Reads what is there into the buffer; 0 if nothing is, negative at the end.
   */
  public abstract int read( OctoBuffer buffer );

  public abstract void close();

  /**
   * The value of the option, or the fallback if it is not set.
   */
  public abstract Object getOption( int key, Object fallback );
}
