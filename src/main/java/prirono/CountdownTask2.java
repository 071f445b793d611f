/*
 * Each run takes 1000 off the owner's remaining count and shuts the owner down with reason 40001
 * once the count reaches zero or below. Starting from 2500, the third run ends at -500 and shuts
 * the owner down.
 */
package prirono;

public class CountdownTask2 implements Runnable {
    final TaskAndScheduledTask owner;
    CountdownTask2(TaskAndScheduledTask owner){this.owner = owner;}

    @Override
    public void run() {
      TaskAndScheduledTask w = owner;
      // one second less left; shut down once nothing remains
      int remaining = TaskAndScheduledTask.getRemaining(w)-1000;
      TaskAndScheduledTask.setRemaining(w, remaining);
      if (remaining<= 0) TaskAndScheduledTask.shutdown(owner,
          40001
);
    }

}
