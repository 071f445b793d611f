/*
 * When run, stops the target with a signal built from the source's result. If the result is null,
 * it stops the target with a no-result signal tied to the source instead.
 */
package prirono.util;

import prirono.syncexec2.ShutdownComponent;
import prirono.syncexec2.ShutdownNotifier;
import prirono.syncexec2.Signal;

public class ResultTask implements Runnable {
    private final ShutdownComponent source;
    private final ShutdownNotifier target;

    ResultTask(ShutdownComponent source, ShutdownNotifier target) {
        this.source = source;
        this.target = target;
    }

    public void run() {
        Object result = source.getResult();
        if (result != null) {
            target.stop(Signal.fromResult(source, result));
        } else {
            target.stop(Signal.NO_RESULT.forSource(source));
        }
    }
}
