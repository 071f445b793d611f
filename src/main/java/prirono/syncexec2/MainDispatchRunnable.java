/*
 * Forwards a Signal to the component's mainHub when run, resolving it against the component at
 * that moment; without a mainHub it logs and finishes the component with the unresolved signal.
 */
package prirono.syncexec2;

import prirono.Log;

public class MainDispatchRunnable implements Runnable {
    final SyncTSComponent component;
    private final Signal operation;

    MainDispatchRunnable(SyncTSComponent epoll, Signal operation) {
        component = epoll;
        this.operation = operation;
    }

    public void run() {
        if (component.mainHub == null) {
            Log.log("Main disapeared from " + component, 5, "syncts");
            SyncTSComponent.finishWith(component, operation);
        } else {
            component.mainHub.stop(operation.resolve(component));
        }
    }
}
