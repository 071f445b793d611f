package prirono.syncexec2;

import prirono.collections.util.InsertionOrderSet;

/**
 * A set of listeners that is a listener itself: running it runs every member once, in the order
 * they were added.
 */
public final class ListenerSet implements DisposableRunnable
{
  private final InsertionOrderSet listeners = new InsertionOrderSet( 4 );

  /**
   * Adds the listener; false if it is a member already.
   */
  public boolean add( Runnable listener )
  {
    synchronized( listeners )
    {
      return listeners.add( listener );
    }
  }

  public boolean remove( Runnable listener )
  {
    synchronized( listeners )
    {
      return listeners.remove( listener );
    }
  }

  public void run()
  {
    // The members are copied first, so a listener may add or remove members while it runs.
    Object[] members;
    synchronized( listeners )
    {
      members = listeners.keys();
    }
    for( int i = 0; i < members.length; i++ )
    {
      ((Runnable) members[i]).run();
    }
  }

  @Override
  public String toString()
  {
    return "ListenerSet(" + listeners.size() + ")";
  }
}
