package prirono.syncexec2;

import prirono.DataChannel;
import prirono.StreamLink;
import prirono.util.OctoBuffer;

/**
 * Writes a buffer into a channel, as much as the channel takes each time it is ready, until the
 * buffer is empty. A one-shot write (allowed, the default) then finishes with 40001; a writer that
 * is not allowed to finish goes idle instead and writes again when retryIfNeeded is called after
 * more data has been put into the buffer. A channel that refuses the data fails the write with
 * 40102.
 */
public final class OperationAttemptSequential extends MappedOperation
{
  private final DataChannel channel;
  private final OctoBuffer buffer;
  /**
   * True if the operation finishes once the buffer is empty.
   */
  private boolean allowed;
  /**
   * The last status transferData reported: 10000 while data waits for the channel, 10005 while
   * the buffer is empty and the writer idles.
   */
  private int lastStatus = 10000;
  /**
   * Runs each time the buffer has been written out and the writer goes idle; may be null.
   */
  Runnable callback;
  private final StreamLink handler = new StatusChangeHandler( this );

  public OperationAttemptSequential( DataChannel channel, OctoBuffer buffer )
  {
    this( channel, buffer, true );
  }

  public OperationAttemptSequential( DataChannel channel, OctoBuffer buffer, boolean allowed )
  {
    super( channel.getComponent() );
    this.channel = channel;
    this.buffer = buffer;
    this.allowed = allowed;
    // The write cannot outlive the channel it writes to.
    attachWaitingChild( channel );
  }

  @Override
  protected void doStart()
  {
    lastStatus = 10000;
    bindHandler( channel, handler );
    handler.release();
  }

  /**
   * Whether the operation may finish once the buffer is empty.
   */
  public void setAllowed( boolean allowed )
  {
    this.allowed = allowed;
    if( allowed )
      retryIfNeeded();
  }

  /**
   * Ends the write with TIMEOUT unless it is done within the time.
   */
  public void setTimeout( int milliSeconds )
  {
    scheduleTimeout( milliSeconds );
  }

  /**
   * Starts writing again after data has been put into an idle writer's buffer.
   */
  public void retryIfNeeded()
  {
    if( isShutdown() || !isStarted() )
      return;
    if( lastStatus != 10000 )
    {
      lastStatus = 10000;
      bindHandler( channel, handler );
      handler.release();
    }
  }

  /**
   * Writes what the channel takes now.
   *
   * @return 10000 if data is left for later, 10005 if the buffer is empty and the writer idles,
   *         40001 if it is empty and the operation may finish, 40102 if the channel refused the
   *         data, or the final code once the operation is over
   */
  public int transferData()
  {
    if( isShutdown() )
      return getStatusCode();
    if( channel.isShutdown() )
      return 40102;
    while( buffer.digestLength() > 0 )
    {
      final int written = channel.readBuffer( buffer );
      if( written < 0 )
        return 40102;
      if( written == 0 )
        break;
    }
    if( buffer.digestLength() > 0 )
      return 10000;
    return allowed ? 40001 : 10005;
  }

  static boolean shutdownOf( OperationAttemptSequential op, int code )
  {
    return op.shutdown( code, Reasons.DEFAULT );
  }

  static int getLastStatus( OperationAttemptSequential op )
  {
    return op.lastStatus;
  }

  static void setLastStatus( OperationAttemptSequential op, int status )
  {
    op.lastStatus = status;
  }

  static DataChannel getChannel( OperationAttemptSequential op )
  {
    return op.channel;
  }

  @Override
  public String toString()
  {
    return "Write(" + buffer.digestLength() + " bytes) to " + channel;
  }
}
