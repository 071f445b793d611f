/*
 * Runnable that, when run, sets the owner's listener to mode 1, records itself as that listener's
 * current task and starts an AcceptTask on the acceptor under the name built from the listener's
 * description.
 */
package prirono;

public class AcceptHandler implements Runnable
{
    final String name;
    final TcpListenerComponent owner;
    private final Acceptor socket;

    AcceptHandler(TcpListenerComponent owner, Acceptor socket)
    {
        this.owner = owner;
        this.socket = socket;
        this.name = new StringBuilder("Accept ").append(owner.listener.describe()).toString();
    }

    public void run()
    {
        this.owner.listener.setMode(1);
        this.owner.listener.setCurrentTask(this);
        new AcceptTask(this.socket, this.owner.listener, this, this.name).start();
    }
}
