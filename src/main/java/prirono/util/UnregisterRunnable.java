/*
 * Runnable that, each time it runs, removes the registration given at construction from its owning
 * ListenerList.
 */
package prirono.util;

import prirono.syncexec2.DisposableRunnable;

/** A trivial Runnable that calls ListenerList.removeListener.
 *
 */
public class UnregisterRunnable implements DisposableRunnable {

    final ListenerList owner;
    private final DisposableRunnable registration;

    UnregisterRunnable(ListenerList owner, DisposableRunnable registration) {
        this.owner = owner;
        this.registration = registration;
    }

    public void run() {
        owner.removeListener(registration);
    }

    @Override
    public String toString() {
        // Names both the registration and the owner, so the text shows which registration and list
        // are involved.
        return "arUnregister of " + registration + " in " + owner;
    }
}
