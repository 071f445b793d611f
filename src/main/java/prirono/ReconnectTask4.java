/*
 * When run, drains the owner's output. If drain returns true, it triggers pending work on the
 * owner's peer. A ContextException fails the owner with the exception's message.
 */
package prirono;

import prirono.syncexec2.ComponentListener;
import prirono.syncexec2.LogBase;
import prirono.util.ContextException;

public class ReconnectTask4 extends LogBase {
   final RetryOwner owner;

   ReconnectTask4(RetryOwner r, ComponentListener listener) {
      super(listener);
      this.owner = r;
   }

   @Override
   protected void runTask() {
      try {
         if(RetryOwner.getOut(this.owner).drain(this.owner)) {
            RetryOwner.triggerPending(RetryOwner.getPeer(this.owner));
         }
      } catch (ContextException e) {
         this.owner.fail(e.getMessage());
      }

   }
}
