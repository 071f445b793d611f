/*
 * Runnable that unregisters a fixed name from a fixed HttpDispatcher when run.
 */
package prirono;

public class DeferredCall implements Runnable
{
    private final HttpDispatcher target;
    private final String name;

    DeferredCall(HttpDispatcher owner, String name)
    {
        this.target = owner;
        this.name = name;
    }

    public void run()
    {
        this.target.unregister(this.name);
    }
}
