package prirono.syncexec2;

import prirono.util.Hashes;

/**

Runnable that unregisters a runnable from its parent component.
hashCode(), equals() and toString() depend on the parent and the runnable,
so instances can be used in hash sets.
*/

public final class UnregisterRunnable implements Runnable {
    private final ShutdownableComponent parent;
    private final Runnable runnable;
    private final int hash;

    private UnregisterRunnable(ShutdownableComponent parent, Runnable child) {
        this.parent = parent;
        this.runnable = child;
        // The hash is computed once here; parent and child are final, so it stays consistent with
        // equals().
        this.hash = Hashes.hashPair(parent, child);
    }

    public void run() {
        parent.unregisterRunnable(runnable);
    }

    public String toString() {
        return "UnregisterRunnableChild for " + parent;
    }

    public int hashCode() {
        return hash;
    }

    private boolean isParent(ShutdownableComponent component) {
        if (this.parent != component) {
            return false;
        }
        return true;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof UnregisterRunnable)) {
            return false;
        }
        UnregisterRunnable other = (UnregisterRunnable) obj;

        if (other.isParent(this.parent)
                && other.runnable.equals(this.runnable)) {
            return true;
        }
        return false;
    }

    /**
     * The extra argument is ignored and only selects this package-visible constructor.
     */
    UnregisterRunnable(ShutdownableComponent parent, Runnable child, UnregisterRunnable marker) {
        this(parent, child);
    }

}
