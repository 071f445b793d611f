/*
 * Tracks the counters of one component. Their names go through the shared CounterRegistry, their
 * owners map to them in setters, and every SharedCounter among them receives the current
 * collectors array. Handlers added with collectors also see each counter as it is unregistered.
 * The system samples through the registry's observers from construction until shutdown, when
 * leftover counters are stopped.
 */
package prirono;

import prirono.collections.util.CircularArrayList;
import prirono.collections.util.IIterator;
import prirono.collections.util.InsertionOrderSet;
import prirono.collections.util.MultiMap;
import prirono.syncexec2.AbstractShutdownHandler;
import prirono.syncexec2.ShutdownHelper;
import prirono.syncexec2.Signal;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.HandleAllocator;
import prirono.util.StringUtil;

public final class CounterSystem extends AbstractShutdownHandler {
  final HandleAllocator listeners=new HandleAllocator();
  final InsertionOrderSet counters=new InsertionOrderSet();
  final MultiMap setters=new MultiMap();
  final InsertionOrderSet countersByName=new InsertionOrderSet();
  /**
   * Replaced by a new array on each change and never written in place, so SharedCounters holding
   * an older array keep it unchanged.
   */
  Collector[] collectors=new Collector[0];
  private final InsertionOrderSet updaters=new InsertionOrderSet();
  SyncTSComponent component;
  public final CounterRegistry counterRegistry;

  private void notifyCollectorsChanged(Collector c) {
    // Sets children on every SharedCounter to the current array and, when c is given, also adds c
    // to each. Removal passes null, so only the array is swapped.
    IIterator it=counters.rawIterator();
    while(it.hasNext()) {
      Counter counter=(Counter)it.next();
      if(counter instanceof SharedCounter) {
        SharedCounter shared=(SharedCounter)counter;
        shared.children=collectors;
        if(c != null) {
          shared.addCollector(c);
        }
      }
    }
  }

  CompoundName registerCounter(Counter c,CompoundName requestedName) {
    // The effective name may carry an index suffix when the requested name was already taken.
    CompoundName effectiveName=counterRegistry.register(requestedName);
    counters.add(c);
    if(c.owners != null) {
      for(int i=0;i < c.owners.length;i++) {
        setters.put(c.owners[i],c);
      }
    }
    IIterator it=updaters.rawIterator();
    while(it.hasNext()) {
      CounterHandler h=(CounterHandler)it.next();
    }
    return effectiveName;
  }

  void unregisterCounter(Counter c) {
    // Handlers see the counter before it leaves the registry and the set.
    IIterator it=updaters.rawIterator();
    while(it.hasNext()) {
      CounterHandler h=(CounterHandler)it.next();
      h.dispatch(c);
    }
    counterRegistry.unregister(c.name);
    counters.remove(c);
    if(c.owners != null) {
      for(int i=0;i < c.owners.length;i++) {
        // Each owner mapping must exist, since registerCounter added one per owner.
        Assert.check(setters.remove(c.owners[i],c),"prirono.auditor2.counter.ComponentCounterSystem.java(ComponentCounterSystem.java:99)");
      }
    }
  }

  void addCollector(CounterHandler h,Collector c) {
    updaters.add(h);
    if(c != null) {
      // Appends at the end: [a, b] plus c gives [a, b, c].
      Collector[] cc=new Collector[collectors.length + 1];
      System.arraycopy(collectors,0,cc,0,collectors.length);
      cc[cc.length - 1]=c;
      collectors=cc;
      notifyCollectorsChanged(c);
    }
  }

  void removeCollector(CounterHandler h,Collector c) {
    updaters.remove(h);
    if(c != null) {
      int i=0;
      while(i < collectors.length && !collectors[i].equals(c)) {
        i++;
      }

      // An unknown collector is only logged, though its handler was already removed above.
      if(i == collectors.length) {
        Log.log("Collector did not exists",5,"CCSystem");
        return ;
      }
      // Removing b from [a, b, c]: i is 1, a is copied, then 1 element from index 2, giving [a,
      // c].
      Collector[] cc=new Collector[collectors.length - 1];
      System.arraycopy(collectors,0,cc,0,i);
      System.arraycopy(collectors,i + 1,cc,i,cc.length - i);
      collectors=cc;
      notifyCollectorsChanged(null);
    }
  }

  public TimerScheduler createSetter(Object[] owners) {
    return new TimerScheduler(this,owners);
  }

  public CounterSystem(SyncTSComponent component,CounterRegistry counterRegistry) {
    this.component=component;
    this.counterRegistry=counterRegistry;
    counterRegistry.observers.startSampling(this);
  }

  public void shutdown(Signal signal) {

    // Sampling stops first. Counters or setters still present are logged, at a level that depends
    // on debugging, and the counters are stopped with a child signal.
    counterRegistry.observers.stopSampling(this);
    if(!(counters.isEmpty() && setters.isEmpty())) {
      Log.log("Some CounterSetters were not stopped on component shutdown. We stop them. The counters: " + StringUtil.keysToString(counters),component.isDebugging()?10:5,"CCSystem");
      ShutdownHelper.stopAll(new CircularArrayList(counters),signal.forChild(this));
    }
  }

  public boolean isIdle() {
    // Only counters are checked, not setters.
    return counters.isEmpty();
  }

  /**
   * The signal the system is shut down with goes to shutdown.
   */
  public void dispatch(Signal signal) {
    shutdown(signal);
  }
}
