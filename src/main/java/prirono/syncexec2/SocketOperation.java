package prirono.syncexec2;

import prirono.ByteStream;
import prirono.Cancellable;
import prirono.util.OctoBuffer;

/**
 * An operation that watches a socket: while it runs, every time the socket has data, the data is
 * read and the operation's trigger fires. It stops watching once it is done, stopped or shut down.
 */
public abstract class SocketOperation extends TimedOperation
{
  private final ByteStream socket;
  private final Trigger signal;
  private final OctoBuffer input = new OctoBuffer();
  private Cancellable callback;
  private boolean done;
  private boolean stopped;
  private boolean dataRead;

  protected SocketOperation( SyncTSComponent component, ByteStream socket, Trigger signal )
  {
    super( component );
    this.socket = socket;
    this.signal = signal;
  }

  @Override
  protected void doStart()
  {
    setCallback( new ShutdownCheck( this ) );
  }

  @Override
  protected void cleanup()
  {
    setCallback( null );
    super.cleanup();
  }

  /**
   * Replaces the listener on the socket; null only takes the old one off.
   */
  public final void setCallback( Cancellable listener )
  {
    if( callback != null )
      socket.removeReadListener( callback );
    callback = listener;
    if( listener != null )
      socket.addReadListener( listener );
  }

  /**
   * Marks the watching as over: the operation got what it waited for.
   */
  protected final void setDone()
  {
    done = true;
  }

  /**
   * Marks the watching as stopped: nothing more is read.
   */
  protected final void setStopped()
  {
    stopped = true;
  }

  static boolean isDone( SocketOperation op )
  {
    return op.done;
  }

  static boolean isStopped( SocketOperation op )
  {
    return op.stopped;
  }

  static ByteStream getSocket( SocketOperation op )
  {
    return op.socket;
  }

  /**
   * Reads at most max bytes into the operation's input; end of data fails the operation with
   * 40103.
   */
  static int read( SocketOperation op, int max )
  {
    final int count = op.socket.readBufferLimited( op.input, max );
    if( count < 0 )
      op.shutdown( 40103, Reasons.DEFAULT );
    return count;
  }

  static void setDataRead( SocketOperation op, boolean value )
  {
    op.dataRead = value;
  }

  static Trigger getSignal( SocketOperation op )
  {
    return op.signal;
  }

  /**
   * A runnable that fails the operation with the state of the socket, labelled with the phase.
   */
  static Runnable failureRunnable( SocketOperation op, Object socket, String phase )
  {
    return op.shutdownRunnable( Reasons.reasonFromStateText( socket, phase ) );
  }
}
