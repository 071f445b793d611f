/*
 * Abstract asynchronous action that gathers a Collection over a given duration for the socket
 * factory it was built with. Subclasses supply collect, copy and run.
 */
package prirono;

import java.io.IOException;

import prirono.collections.util.Collection;
import prirono.syncexec2.AsyncAction;
import prirono.syncexec2.SyncTSComponent;

public abstract class AbstractCollectionProvider extends AsyncAction implements Action {

  protected final AbstractSocketFactory owner;

  public abstract Collection collect(long duration) throws IOException;

  public final Collection collectAll() throws IOException {
    // collectAll passes a duration of zero to collect. What zero means is left to each subclass.
    return collect(0L);
  }

  public abstract AbstractCollectionProvider copy();

  protected AbstractCollectionProvider(AbstractSocketFactory c) {
    owner = c;
  }

  /**
   * attach is final and empty, so no subclass can react to being attached to a component.
   */
  public final void attach(SyncTSComponent component) {
  }

  public abstract void run();

}
