/*
 * Runs a LogOwner's configure and finish steps in order, then marks it stopped in a finally block,
 * so that happens even when either step throws.
 */
package prirono;

public class LogInstance extends LogBase {
   final LogOwner outer;

   LogInstance(LogOwner outer, String threadName, int ipOrigin) {
      super(threadName, ipOrigin);
      this.outer = outer;
   }


   @Override
   public void run() {
      try {
         LogOwner.configureOf(outer);
         LogOwner.finishOf(outer);
      }
      finally {
         LogOwner.markStoppedOf(outer);
      }
   }



   @Override
   public void uncaughtException(Throwable e) {
      System.err.println("LogInstance caught a throwable, and unable to continue nor log it:\n"+SystemClock3.stackTraceOf(e));
      SystemClock3.exit(0);
   }

}
