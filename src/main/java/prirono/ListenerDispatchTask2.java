/*
 * A loop step reads the owner stream until read returns false, keeps the owner listening on its
 * source only while it has a reader, and starts a flush if a writer waits and none is pending.
 */
package prirono;

public class ListenerDispatchTask2 extends prirono.syncexec2.LoopTask {
    final PacketStream owner;
    
    ListenerDispatchTask2(PacketStream owner, prirono.syncexec2.TaskContext parent) {
	super(parent);
	this.owner = owner;
    }

    @Override
    protected void step()
    {
	while (owner.read(owner.hasPendingData,
                                          owner.available())) ;
	if (owner.reader != null)	    {
	    owner.source.setListener(owner);
	} else	    {
	    owner.source.removeListener(owner);
	}
	if (!owner.pending && owner.writer != null) {
	    owner.pending = true;
	    owner.flush();
	}
    }
}
