/*
 * Moves a pipe's state to the given component. When the existing pipe already lives on that
 * component and is still open, its writer and reader are reattached, the state is released from
 * MovedConnectionHandler and the same pipe is delivered. Otherwise a new PipeComponent is built
 * from the owner's primary and secondary and the old state, its writer is run once, and the new
 * pipe is delivered.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;

public class ReplaceDispatcher implements Runnable {
	final PipeComponent owner;
    private final SyncTSComponent component;
    private final PipeReceiver callback;

    ReplaceDispatcher(PipeComponent owner, SyncTSComponent component,
	    PipeReceiver callback) {this.owner = owner; this.component = component;
    this.callback = callback;}

    @Override
    public void run() {
	if (
	    component==((PipeComponent.getState(owner).pipe
	    .getComponent()))
	    && (PipeComponent.getState(owner).status.isOpen())
	    ) {
	    PipeComponent.getState(owner).writer.attach(PipeComponent.getState(owner).pipe, false );
	    PipeComponent.getState(owner).reader.attach(PipeComponent.getState(owner).pipe, false );
	    MovedConnectionHandler.release(PipeComponent.getState(owner));
	    callback.receive(PipeComponent.getState(owner).pipe);
	} else {
	    PipeComponent pipe = new PipeComponent(component,
		    owner.primary,
		    owner.secondary, PipeComponent.getState(owner)
		    , null);
	    pipe.writer.run();
	    callback.receive(pipe);
	}
    }

}
