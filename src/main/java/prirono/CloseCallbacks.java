/*
 * Collects Action callbacks in insertion order until close runs each of them once. The closed flag
 * is checked and set under a Waitable lock, but the callbacks run outside it. After close,
 * register runs its callback at once and returns false, and unregister returns false.
 */
package prirono;

import prirono.collections.util.IIterator;
import prirono.collections.util.InsertionOrderSet;

public final class CloseCallbacks {
   public CloseCallbacks() {
      this.callbacks = new InsertionOrderSet();
      this.closed = false;
      this.lock = Waitable.create(this);
   }

   public boolean register(Action callback) {
      synchronized(this.lock) {
         if(!this.closed) {
            this.callbacks.add(callback);
            return true;
         }
      }

      // A callback that arrives after close runs right away on the caller's thread, outside the
      // lock.
      callback.run();
      return false;
   }

   public boolean unregister(Action callbacks) {
      synchronized(this.lock) {
         if(this.closed) {
            return false;
         } else {
            this.callbacks.remove(callbacks);
            return true;
         }
      }
   }

   public boolean close() {
      synchronized(this.lock) {
         if(this.closed) {
            return false;
         } else {
            this.closed = true;
         }
      }

      // Iterates without holding the lock; closed is already true, so register and unregister no
      // longer touch the set.
      IIterator iterator = this.callbacks.rawIterator();

      while(iterator.hasNext()) {
         ((Action)iterator.next()).run();
      }

      this.callbacks = null;
      return true;
   }

   private InsertionOrderSet callbacks;
   private boolean closed;
   private final Waitable lock;
}
