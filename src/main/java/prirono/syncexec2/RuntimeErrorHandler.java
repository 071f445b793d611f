/*
 * Handles an error on a SyncTSComponent: records it on the current OctoThread and marks the
 * component inactive and failed, then shuts it down with status 40025 the first time and exits at
 * once on any later error.
 */
package prirono.syncexec2;

import prirono.Log;
import prirono.OctoThread;

public class RuntimeErrorHandler implements ErrorListener {
    final SyncTSComponent component;

    RuntimeErrorHandler(SyncTSComponent owner) {

        component = owner;
    }

    public void handleError(final Throwable t) {
        OctoThread.current().recordError(t);
        component.active = false;
        component.failed = true;

        if (!SyncTSComponent.hadRuntimeException(component)) {
            SyncTSComponent.shutdownWithStatus(component, 40025);
            SyncTSComponent.setHadRuntimeException(component, true);
        }else {
            Log.log("This is the second RuntimeException; we will exit immediately", 138, "syncts");
            SyncTSComponent.exitNow(component);
        }
    }
}
