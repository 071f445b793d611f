package prirono;

import prirono.collections.util.HashMap;
import prirono.syncexec2.LifecycleComponent;
import prirono.syncexec2.Subcomponent;
import prirono.syncexec2.SyncTSComponent;

/**
 * A registration of named services in a scope. It runs as a child of its owner; the services
 * registered through it are known while it runs and are dropped when it ends.
 */
public final class Registration extends LifecycleComponent implements Subcomponent {
    private final String scope;
    private final HashMap services = new HashMap();
    private final Waitable lock = Waitable.create(this, "services");

    public Registration(SyncTSComponent component, String scope) {
        super(component);
        this.scope = scope;
        addCompletionHandler(new DropTask(this));
    }

    @Override
    protected void onStart() {
    }

    /**
     * Registers a service under a name; false if the registration has ended or the name is taken.
     */
    public boolean register(String name, Object service) {
        synchronized (lock) {
            if (isStopped() || services.containsKey(name)) {
                Log.log("Cannot register " + name + " in " + this, 12, "registry");
                return false;
            }
            services.put(name, service);
            return true;
        }
    }

    @Override
    public String toString() {
        return "registration in " + scope;
    }

    static void drop(Registration registration) {
        synchronized (registration.lock) {
            registration.services.clear();
        }
    }

    /** Drops the services once the registration has ended. */
    static final class DropTask implements Runnable {
        private final Registration owner;

        DropTask(Registration owner) {
            this.owner = owner;
        }

        public void run() {
            drop(owner);
        }
    }
}
