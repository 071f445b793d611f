package prirono.syncexec2;

import prirono.util.Hashes;

/**
 * Queued on a component for each attached child: when the component shuts down, the child is told
 * to shut down too. Equal by component and child, so a new one finds the queued one.
 */
public final class DetachRunnable implements Runnable
{
    final ShutdownableComponent parent;
    private final ShutdownNotifier child;
    private final int hash;

    DetachRunnable(ShutdownableComponent parent, ShutdownNotifier child) {
        this.parent = parent;
        this.child = child;
        this.hash = Hashes.mixPair(parent.hashCode(), child.hashCode());
    }

    public void run() {
        child.notifyShutdown();
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DetachRunnable)) {
            return false;
        }
        DetachRunnable other = (DetachRunnable) obj;
        return other.parent == parent && other.child == child;
    }

    @Override
    public String toString() {
        return "DetachChild " + child + " from " + parent;
    }
}
