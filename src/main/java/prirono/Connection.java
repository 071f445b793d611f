/*
 * Keeps, under one lock, the registered counter systems and one running handler per pairing of a
 * system with a sampler. startSampling creates and starts a handler for each sampler when a system
 * registers. stopSampling removes those handlers, appends what each collected to that sampler's
 * list in accumulated, and aborts them. Each system must register once and stop once, on its
 * component's working thread, as the assertions check.
 */
package prirono;

import prirono.collections.util.CircularArrayList;
import prirono.collections.util.HashMap;
import prirono.collections.util.IIterator;
import prirono.collections.util.InsertionOrderSet;
import prirono.util.Pair;

public final class Connection {

  private final Waitable lock = Waitable.create(this);
  private final InsertionOrderSet registered = new InsertionOrderSet();
  private final InsertionOrderSet samplers = new InsertionOrderSet();
  private final HashMap runningTasks = new HashMap();
  private final HashMap accumulated = new HashMap();

  void startSampling(CounterSystem system) {
    CounterHandler[] array;
    system.component.assertWorkingThread();
    synchronized (lock) {
      Assert.check(registered.add(system), "prirono.auditor2.counter.CounterSamplerDatabase.java(CounterSamplerDatabase.java:74)");
      IIterator it = samplers.rawIterator();
      array = new CounterHandler[samplers.size()];
      int x = 0;
      while (it.hasNext()) {
        EmptySyncTask o = (EmptySyncTask) it.next();
        CounterHandler u = new CounterHandler(system.component, false, system, o.handler);
        runningTasks.put(new Pair(system, o), u);
        array[x++] = u;
      }
    }
    // Handlers are started outside the lock, after all of them are recorded in runningTasks.
    for (int k = 0; k < array.length; k++) {
      array[k].start();
    }

  }

  void stopSampling(CounterSystem system) {
    system.component.assertWorkingThread();
    Waitable y = lock;
    CounterHandler[] stopping;
    synchronized (y) {
      Assert.check(registered.remove(system), "prirono.auditor2.counter.CounterSamplerDatabase.java(CounterSamplerDatabase.java:116)");
      stopping = new CounterHandler[samplers.size()];
      IIterator it = samplers.rawIterator();

      int x = 0;
      while (it.hasNext()) {
        EmptySyncTask o = (EmptySyncTask) it.next();

        CounterHandler u = (CounterHandler) runningTasks.remove(new Pair(system, o));
        stopping[x++] = u;

        // A sampler's list is created on first use and grows by one drained result each time any
        // system stops.
        CircularArrayList c = (CircularArrayList) accumulated.get(o);
        if (c == null)
          accumulated.put(o, c = new CircularArrayList());
        c.add(u.drainCollected());
      }
    }
    for (int k = 0; k < stopping.length; k++)
      stopping[k].abort();
  }

}
