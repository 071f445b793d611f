/*
 * Keeps a permit count that threads wait on; the await methods block while it is zero or below but
 * never take a permit, so one permit lets every waiter through.
 */
package prirono.util;

import prirono.SystemClock3;
import prirono.Waitable;

public final class CountingGate {
    private final Waitable monitor = Waitable.create(this);
    private int availability;

    public CountingGate(final int availableInitially) {
	availability = availableInitially;
    }

    public void addPermit() {
        synchronized (monitor) {
            availability++;
            // Waiters block only at zero or below, so only the step to 1 needs to wake them.
            if (availability==1) {
                monitor.notifyAllWaiters();
            }
        }
    }

    public void removePermit() {
        synchronized (monitor) {
            availability--;
        }
    }

    public void awaitPermit() {
	synchronized (monitor) {
	    while(availability<=0) {
		monitor.waitForever();
	    }
        }

    }

    public void awaitPermitWithin(long timeout) {
	// Zero or less waits without limit; on expiry it returns silently, with or without a permit.
	if (timeout<=0) {
	    awaitPermit();
	    return;
	}
	final long deadline=SystemClock3.currentMillis()+timeout;
	synchronized (monitor) {
	    for(;;) {
		if (availability>0) {
		    return;
		}
		monitor.waitFor(timeout);
		timeout = deadline-SystemClock3.currentMillis();
		if(timeout<=0) {
		    return;
		}

	    }
	}
    }



}
