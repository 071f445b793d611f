/*
 * ControlledTask that acts on a ParallelOperation owner: onStart calls
 * ParallelOperation.startNext, and onClick calls retry with the owner's pending value.
 */
package prirono.syncexec2;

import prirono.ControlledTask;
import prirono.LongPair2;

public class DelegatingOperation extends ControlledTask {

	final ParallelOperation owner;

	DelegatingOperation(ParallelOperation owner, SyncTSComponent epoll, LongPair2 speedOfUpstream, Object operations, String methodName) {
		super(epoll, speedOfUpstream, operations, methodName);
		this.owner = owner;
	}

	@Override
	protected void onStart() {
		ParallelOperation.startNext(owner);
	}

	@Override
	protected void onClick() {
		ParallelOperation.retry(owner, ParallelOperation.getPending(owner));
	}
}
