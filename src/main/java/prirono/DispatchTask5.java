/*
 * Runnable that, when run, makes its SocketStateTracker run its selection update through
 * runUpdateSelection.
 */
package prirono;

public class DispatchTask5 implements Runnable
{
    final SocketStateTracker target;

    DispatchTask5(SocketStateTracker target)
    {
        this.target = target;
    }

    public void run()
    {
        SocketStateTracker.runUpdateSelection(this.target);
    }
}
