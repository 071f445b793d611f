package prirono.syncexec2;

import prirono.Assert;
import prirono.collections.util.IIterator;
import prirono.collections.util.KeyedSet;

/**

Set of Runnable's that are all run once by run().
After that the set is released, and runnables added later
are run immediately instead of being queued.
*/

public final class RunnableQueue implements Runnable{

    private KeyedSet runnables = new KeyedSet(4);

    /**
     Runs all runnables queued so far and releases the set.
     */
    public void run() {
        // release the set first, then run
        if (runnables == null) {
            return;
        }
        else if (runnables.isEmpty()) {
            // The set is cleared before any runnable runs, so runnables added while the queue runs
            // execute at once and are never queued.
            runnables = null;
            return;
        }
        else if (runnables.size() == 1) {
            Runnable r = (Runnable)runnables.getFirstKey();
            runnables = null;
            r.run();
        }
        else {


            IIterator i = runnables.keyIterator();

            runnables = null;

            Runnable r;

            while (i.hasNext()) {
                r = (Runnable)i.next();
                r.run();
            }
        }


    }

    /**
     Queues @p run, or runs it at once if the queue has already been run.
     @see run
     */
    public boolean addRunnable(Runnable run) {
        // A runnable that runs at once returns false, the same as one that is already queued.
        if (run==null) Assert.check(false, "Cannot add an null as runnable");
        if (runnables == null) {
            run.run();
            return false;
        }
        return runnables.add(run);
    }

    public boolean addRunnableUnique(Runnable run) {
        if (run==null) Assert.check(false, "Cannot add an null pointer as runnable");
        if (runnables == null) {
            run.run();
            return false;
        }
        return runnables.addIfAbsent(run);
    }

    /**
     only removes the runnable from the queue.
     @see run
     */
    public boolean removeRunnable(Runnable run) {
        if (run==null) Assert.expect(false, "Asked to unregister a null pointer?");
        if (runnables != null) {
            return runnables.remove(run);
        }
        // Returns false once the queue has been run.
        return false;
    }

    public boolean isConsumed() {
        return runnables == null;
    }
}
