/*
 * Pump task that a BufferedStreamComponent schedules whenever its interests change. execute keeps
 * invoking the stream's handlers, passing whether it is readable (data left, or close pending) and
 * whether it is writable (a buffer below bufferLimit), until invokeInterests returns false.
 */
package prirono;

 public class SinkPumpTask extends prirono.syncexec2.TaskAcceptorBase
{
	final BufferedStreamComponent owner;
	
	SinkPumpTask(BufferedStreamComponent p_owner, prirono.syncexec2.ChildCompletable p_parent)
	{
	    super(p_parent);
		owner= p_owner;
	}
	@Override
	public void execute()
	{
	    // Pump while the stream still makes progress
	    while(owner.invokeInterests(owner.closeWhenEmpty || !BufferedStreamComponent.getReader(owner).isEmpty(),
                                         BufferedStreamComponent.getBuffer(owner)!=null
                                         && BufferedStreamComponent.getBuffer(owner).length()<owner.bufferLimit));
	}
}
