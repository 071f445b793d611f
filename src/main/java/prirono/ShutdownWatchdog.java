/*
 * Shuts the connection down because of its essential object once that object has ended without
 * success, logging the object's status; a connection that is already shut down is left alone.
 */
package prirono;

public class ShutdownWatchdog implements Runnable {
	final Http10Connection owner;
    ShutdownWatchdog(Http10Connection owner) {this.owner = owner;}

    @Override
    public void run() {
    if (!owner.isShutdown() && !Http10Connection.getEssential(owner).isSuccessful())
    {
	Log.log("We shutdown "+owner+" because essential object "+Http10Connection.getEssential(owner)
		+" shutdown with status "+Http10Connection.getEssential(owner)
		.describeStatus(), 10 , "http10sc");
	Http10Connection.shutdownBecauseOf(owner, Http10Connection.getEssential(owner));
    }
    }

}
