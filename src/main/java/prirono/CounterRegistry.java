/*
 * Keeps the set of registered counter names under one lock, resolving clashes by adding an index
 * to the name. The change listeners run after every register and unregister.
 */
package prirono;

import prirono.collections.util.HashMap;
import prirono.util.ListenerList;
import prirono.util.SyncCounter;

public final class CounterRegistry {
  private final Waitable lock;
  private final HashMap counters;
  final Connection observers;
  private final SyncCounter uniqueSuffix;
  public final ListenerList changeNotifier;

  public CounterRegistry() {
    lock=Waitable.create(this);
    counters=new HashMap();
    observers=new Connection();
    uniqueSuffix=new SyncCounter(1);
    changeNotifier=new ListenerList();
  }

  public CompoundName putUnique(HashMap dict,CompoundName key,Object val) {
    CompoundName actualKey=key;
    // Tries up to three keys: the requested one, one with the current suffix index, then one with
    // the incremented index. If all three collide, it logs and returns the requested key.
    if(dict.putWeak(actualKey,val) != null) {
      actualKey=actualKey.withIndex(uniqueSuffix.getValue());
      if(dict.putWeak(actualKey,val) != null) {
        actualKey=actualKey.withIndex(uniqueSuffix.incrementAndGetValue());
        if(dict.putWeak(actualKey,val) != null) {
          Log.log("Counter name exists even after unique has been increased to " + uniqueSuffix,5,"CCSystem");
          actualKey=key;
        }
      }
    }
    return actualKey;
  }

  public CompoundName register(CompoundName requestedName) {
    CompoundName effectiveName;
    synchronized(lock) {
      effectiveName=putUnique(counters,requestedName,requestedName);
    }
    // Listeners run outside the lock, after the name is stored.
    changeNotifier.run();
    return effectiveName;
  }

  public void unregister(CompoundName counterName) {
    boolean removed;
    synchronized(lock) {
      removed=counters.remove(counterName) != null;
      // A missing name is only logged; listeners still run.
      if(!removed) {
        Log.log("Counter did not exist: " + counterName,5,"CCSystem");
      }
    }
    changeNotifier.run();
  }
}
