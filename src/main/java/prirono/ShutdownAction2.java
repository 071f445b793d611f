/*
 * Flushes the log first, then calls SystemClock3.exit with status 0.
 */
package prirono;

public class ShutdownAction2 implements ThrowingAction {
    
    ShutdownAction2() {}

    public void invoke() {
        Log.flush();
        SystemClock3.exit(0);
    }
}
