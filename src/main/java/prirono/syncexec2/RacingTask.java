package prirono.syncexec2;

import prirono.AbstractSettings;
import prirono.Log;

/**
 * Races alternatives against each other: they are started one after the other, stagger
 * milliseconds apart or as soon as all running ones have failed, and the first that succeeds
 * wins. The race fails when every alternative has failed or the deadline has passed.
 */
public abstract class RacingTask extends TimedOperation implements Runnable
{
  /**
   * The settings the task runs with.
   */
  protected final AbstractSettings context;
  private final String name;
  /**
   * Milliseconds between the starts of two alternatives.
   */
  protected int stagger = 1000;
  /**
   * Milliseconds from the start of the race until it fails, 0 for no limit.
   */
  protected int deadline = 0;
  private Attempt[] attempts = new Attempt[0];
  private int started;
  private boolean staggerDue;

  protected RacingTask( SyncTSComponent component, String name )
  {
    super( component );
    this.context = component.getEnvironment();
    this.name = name;
  }

  /**
   * Sets up the race; calls startAlternatives, or ends the task.
   */
  protected abstract void launch();

  /**
   * The alternative of the given index.
   */
  protected abstract Attempt createAttempt( int n );

  /**
   * The alternative of the given index as text.
   */
  protected String describeAttempt( int n )
  {
    return "alternative " + n;
  }

  @Override
  protected final void doStart()
  {
    launch();
  }

  /**
   * Starts the race among count alternatives.
   */
  protected final void startAlternatives( int count )
  {
    if( count <= 0 )
    {
      fail( 40029 );
      return;
    }
    attempts = new Attempt[count];
    started = 0;
    if( deadline > 0 )
      scheduleTimeout( deadline );
    run();
  }

  /**
   * An alternative that has already failed with the code.
   */
  protected final Attempt failedAttempt( int code )
  {
    return (Attempt) StatusResult.create( component, code, "failed attempt" );
  }

  /**
   * Ends the task with the code.
   */
  protected final boolean fail( int code )
  {
    return shutdown( code, Reasons.DEFAULT );
  }

  /**
   * Runs the operation as a child; then runs once it has succeeded, a failure ends this task.
   */
  protected final void runThen( Operation operation, Runnable then )
  {
    startOperationWith( operation, then );
  }

  /**
   * Runs on each stagger tick and each time an alternative is done: a winner ends the race, and
   * the next alternative starts when its time has come or nothing else runs.
   */
  public final void run()
  {
    if( isShutdown() )
      return;
    int running = 0;
    int lastFailure = 40029;
    for( int i = 0; i < started; ++i )
    {
      final Attempt a = attempts[i];
      if( a.isSuccessful() )
      {
        Log.log( this + " won by " + describeAttempt( i ), 20, "racing" );
        shutdown( 40001, a.getResult() != null ? a.getResult() : Reasons.DEFAULT );
        return;
      }
      if( a.isFinished() )
        lastFailure = a.getStatusCode();
      else
        ++running;
    }
    if( started < attempts.length && ( running == 0 || staggerDue ) )
    {
      staggerDue = false;
      final int n = started++;
      final Attempt a = createAttempt( n );
      attempts[n] = a;
      attachChild( a );
      a.whenDone( this );
      a.start();
      final int due = started;
      scheduleRunnable( stagger, new Runnable()
      {
        public void run()
        {
          if( started == due )
          {
            staggerDue = true;
            RacingTask.this.run();
          }
        }
      } );
      return;
    }
    if( running == 0 )
      shutdown( lastFailure, Reasons.DEFAULT );
  }

  @Override
  public String toString()
  {
    return name;
  }
}
