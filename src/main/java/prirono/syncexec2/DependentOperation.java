package prirono.syncexec2;

import prirono.collections.util.ComparatorSet;
import prirono.collections.util.HashMap;
import prirono.collections.util.IIterator;
import prirono.collections.util.InsertionOrderSet;
import prirono.collections.util.ObjectComparator;

/**
 * An operation that finishes through one of its dependencies. The dependencies are tried in the
 * order they were added: the first that succeeds finishes the operation with the value given for
 * it; when the head fails, the next one is started; when none is left, the operation fails with
 * the code of the last failure.
 */
public abstract class DependentOperation extends CancellableOperation
{
  /**
   * Dependency to the number it was added as; it orders the pending set.
   */
  private final HashMap addedAs = new HashMap( 4 );
  private final ComparatorSet pending = new ComparatorSet( new AddedOrder( addedAs ) );
  /**
   * Dependency to the value the operation finishes with when it succeeds.
   */
  private final HashMap values = new HashMap( 4 );
  /**
   * The dependencies that have been started, in the order they were.
   */
  private final InsertionOrderSet watching = new InsertionOrderSet( 4 );
  private int added = 0;
  private Dependency completed;
  private Object resultValue;
  /**
   * Code of the last failed dependency; 40029 while none failed.
   */
  private int lastStatus = 40029;

  protected DependentOperation( SyncTSComponent component )
  {
    super( component );
  }

  /**
   * Adds a dependency, tried after those added before. It must be Completable; value is what
   * this operation finishes with if the dependency succeeds.
   */
  protected final void addDependency( Dependency dependency, Object value )
  {
    if( isShutdown() || addedAs.containsKey( dependency ) )
      return;
    addedAs.put( dependency, new Integer( added++ ) );
    if( value != null )
      values.put( dependency, value );
    pending.add( dependency );
    // A dependency added while running is started at once if nothing else runs.
    if( isStarted() )
      startNextDependency();
  }

  @Override
  protected void onStart()
  {
    startNextDependency();
  }

  /**
   * The dependency that finished this operation, or null.
   */
  protected final Dependency getCompleted()
  {
    return completed;
  }

  /**
   * Starts the first pending dependency that is not over, unless it runs already; if every
   * pending one is over, fails with the code of the last failure.
   */
  private void startNextDependency()
  {
    if( isShutdown() )
      return;
    IIterator it = pending.iterator();
    while( it.hasNext() )
    {
      final Dependency d = (Dependency) it.next();
      // A failed one stays pending until its completion runnable removes it.
      if( d.isShutdown() && ( watching.containsKey( d ) || !d.isSuccessful() ) )
        continue;
      if( !watching.containsKey( d ) )
        watch( d );
      return;
    }
    finishWith( lastStatus );
  }

  /**
   * Attaches the dependency as a child, registers for its completion and starts it.
   */
  private void watch( Dependency d )
  {
    final Completable c = (Completable) d;
    watching.add( d );
    attachChild( c );
    c.addRunnable( new DeferredCompletionRunnable( this, d, values.get( d ) ) );
    if( d instanceof Startable && !d.isStarted() )
      ((Startable) d).start();
  }

  private void finishWith( int code )
  {
    if( code == 40001 )
      performShutdown( code, resultValue != null ? resultValue : Reasons.DEFAULT );
    else
      performShutdown( code, Reasons.reasonFor( code ) );
  }

  static void unwatch( DependentOperation op, Completable dependency )
  {
    op.detachChild( dependency );
  }

  static void setCompleted( DependentOperation op, Dependency dependency )
  {
    op.completed = dependency;
  }

  static void setResult( DependentOperation op, Object value )
  {
    op.resultValue = value;
  }

  static void finish( DependentOperation op, int code )
  {
    op.finishWith( code );
  }

  static void recordStatus( DependentOperation op, int code )
  {
    op.lastStatus = code;
  }

  static ComparatorSet getPending( DependentOperation op )
  {
    return op.pending;
  }

  static void startNext( DependentOperation op )
  {
    op.startNextDependency();
  }

  /**
   * Orders dependencies by the number they were added as.
   */
  private static final class AddedOrder implements ObjectComparator
  {
    private final HashMap addedAs;

    AddedOrder( HashMap addedAs )
    {
      this.addedAs = addedAs;
    }

    public int compare( Object a, Object b )
    {
      final Integer x = (Integer) addedAs.get( a );
      final Integer y = (Integer) addedAs.get( b );
      return (x == null ? -1 : x.intValue()) - (y == null ? -1 : y.intValue());
    }
  }
}
