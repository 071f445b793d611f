package prirono.syncexec2;

import prirono.collections.util.CircularArrayList;

/**
 * Runs operations side by side: each is attached as a child, so it ends with this one, and is
 * started when startNext takes it from the pending list.
 */
public class ParallelOperation extends TimedOperation
{
  private final CircularArrayList pending = new CircularArrayList();

  public ParallelOperation( SyncTSComponent component )
  {
    super( component );
  }

  /**
   * Adds an operation to run.
   */
  public final void add( Operation operation )
  {
    pending.add( operation );
  }

  /**
   * Starts the next pending operation, if any.
   */
  static void startNext( ParallelOperation op )
  {
    if( op.isShutdown() || op.pending.isEmpty() )
      return;
    final Operation next = (Operation) op.pending.removeFirst();
    op.attachChild( next );
    next.start();
  }

  /**
   * Starts every operation of the list.
   */
  static void retry( ParallelOperation op, CircularArrayList operations )
  {
    while( !op.isShutdown() && !operations.isEmpty() )
    {
      final Operation next = (Operation) operations.removeFirst();
      op.attachChild( next );
      next.start();
    }
  }

  static CircularArrayList getPending( ParallelOperation op )
  {
    return op.pending;
  }
}
