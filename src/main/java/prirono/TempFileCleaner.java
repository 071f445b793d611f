package prirono;

import prirono.syncexec2.Action;

/*
    Releases the owner's lock and deletes its error file if the owner's meter is non-zero.
*/
public class TempFileCleaner implements Action {
	final LogOwner owner;
	TempFileCleaner(LogOwner owner) {
		this.owner = owner;
	}
	/**
	 * The spin lock is cleared whatever the meter holds. Only the file deletion depends on the
	 * meter.
	 */
	public void perform() {
		LogOwner.getSpinLock(owner).set(false);
		if (owner.meter.get()!=0)
			LogOwner.getErrorFile(owner).delete();
	} 
}
