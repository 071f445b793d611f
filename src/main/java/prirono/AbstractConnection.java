/*
 * Binds a non-blocking socket to its owning TcpSelector. The constructor adds the connection to
 * the owner's selectionKeys and registers the socket with the owner's ready task. complete records
 * a single outcome, then tears the connection down and runs the queued listeners. The owner's
 * selectionKeys, running and dispatching fields are read or changed under the owner's selectThread
 * lock. The status queries read outcome, which stays null while the connection is pending.
 */
package prirono;

import java.io.IOException;

import prirono.syncexec2.ChildCompletable;
import prirono.syncexec2.CompletionResult;
import prirono.syncexec2.Reasons;
import prirono.syncexec2.RunnableQueue;
import prirono.syncexec2.ShutdownException;
import prirono.syncexec2.Signal;

public abstract class AbstractConnection extends BaseChannel implements ChildCompletable {
   public final boolean hasOutcome() {
      return this.outcome != null?true:false;
   }

   public final boolean isPending() {
      return this.outcome == null?true:false;
   }

   public final boolean isSuccessful() {
      return false;
   }

   /**
    * Registration runs under the owner's selectThread lock, so adding to selectionKeys and
    * registering with the ready task happen as one step. When the owner's running flag is set, the
    * socket is closed and ShutdownException is thrown, and the connection is never added.
    */
   AbstractConnection(TcpSelector owner, Selector2 socket) throws IOException {
      super(owner.component);
      this.outcome = null;
      this.callbacks = new RunnableQueue();
      this.parent = owner;
      this.selector = socket;
      socket.configureBlocking(false);
      synchronized(owner.selectThread) {
         if(owner.running) {
            socket.close();
            throw new ShutdownException();
         } else {
            owner.selectionKeys.add(this);
            if(TcpSelector.getReadyTask(owner) != null) {
               // The ready task is woken before registering only when the owner is not
               // dispatching.
               if(!owner.dispatching) {
                  TcpSelector.getReadyTask(owner).wakeup();
               }

               this.task = socket.register(TcpSelector.getReadyTask(owner));
               // A null handle from register is reported as ShutdownException after the connection
               // has already been added to selectionKeys.
               if(this.task == null) {
                  throw new ShutdownException();
               }

               this.task.setAttachment(this);
            }

         }
      }
   }

   /**
    * Cancels any old handle and registers again on the owner's current ready task. The new handle
    * gets this connection as its attachment and the current size. If register returns null, task
    * stays null.
    */
   final void reattach() {
      if(this.task != null) {
         this.task.cancel();
      }

      this.task = this.selector.register(TcpSelector.getReadyTask(this.parent));
      if(this.task != null) {
         this.task.setAttachment(this);
         this.task.setSize(this.getSize());
      }

   }

   /**
    * Pushes the new size to the registration and wakes the owner's selector unless it is
    * dispatching. It does nothing while task is null.
    */
   @Override
   protected final void onBytes(int size) {
      if(this.task != null) {
         this.task.setSize(size);
         if(!this.parent.dispatching) {
            TcpSelector.wakeSelectorOf(this.parent);
         }
      }

   }

   public final void abort() {
      this.complete(Reasons.reasonFor(40036));
   }

   public final void acceptOutcome(Signal signal) {
      this.complete(signal);
   }

   /**
    * Only the first result is kept, so later calls, including abort, do nothing. Teardown runs in
    * a fixed order: remove from selectionKeys under the owner lock, release, cancel the handle,
    * close the socket, and run the listeners last.
    */
   final void complete(CompletionResult result) {
      if(this.outcome == null) {
         this.outcome = result;
         synchronized(this.parent.selectThread) {
            this.parent.selectionKeys.remove(this);
         }

         this.release();
         if(this.task != null) {
            this.task.cancel();
         }

         this.selector.close();
         this.callbacks.run();
      }
   }

   /**
    * Listeners are added without duplicates; the return value is the queue's result.
    */
   public final boolean addListener(Runnable run) {
      return this.callbacks.addRunnableUnique(run);
   }

   public final boolean removeListener(Runnable run) {
      return this.callbacks.removeRunnable(run);
   }

   public final boolean isFinished() {
      return this.callbacks.isConsumed();
   }

   /**
    * Returns 10000 while pending, and the outcome's status code afterwards.
    */
   public final int getTimeout() {
      return this.outcome == null?10000:this.outcome.getStatusCode();
   }

   public final String describe() {
      return this.outcome == null?"Running":this.outcome.getResultValue().toString();
   }

   public final Object getOutcome() {
      return this.outcome;
   }

   TaskHandle task;
   private final Selector2 selector;
   CompletionResult outcome;
   private final RunnableQueue callbacks;
   final TcpSelector parent;
}
