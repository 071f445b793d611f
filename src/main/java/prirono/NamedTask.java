/*
 * ProxyLookup whose fallback resets the lookup and then terminates it with status 40001.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;

public final class NamedTask extends ProxyLookup {
  public NamedTask(SyncTSComponent childContext, String namePath, Runnable child) {
    super(childContext, namePath, child);
  }

  @Override
  protected void onFallback() {
    reset();
    terminate(40001);
  }
}
