package prirono;

import prirono.syncexec2.ChildCompletable;
import prirono.syncexec2.Completable;
import prirono.syncexec2.CompletionResult;
import prirono.syncexec2.Reasons;
import prirono.syncexec2.ShutdownTarget;
import prirono.syncexec2.ShutdownableComponent;
import prirono.syncexec2.Signal;
import prirono.syncexec2.SyncTSComponent;

/**
 * Base of the listeners and sockets a socket system hands out: a component part that becomes
 * open once it listens (or is connected), hands what it gets to its receiver or binder, and
 * ends with a code when it closes or fails. Close listeners run when it has ended.
 */
public abstract class SyncListenerBase extends ShutdownableComponent implements ConnectionHandle {

    private boolean open = false;
    private Runnable readyHandler;
    private ResultListener receiver;
    private Binder binder;

    protected SyncListenerBase(SyncTSComponent component) {
        super(component);
    }

    /**
     * The address this listens at has changed, for example when a wildcard port got its value.
     */
    protected void updateEndpoint(ConfigNode next) {
    }

    /**
     * Takes the address actually listened at.
     */
    public final void setAddress(ComponentMapper address) {
        updateEndpoint(address);
    }

    /**
     * The address of this listener or socket, or null.
     */
    public ConfigNode getConfigNode() {
        return null;
    }

    /**
     * The listener listens (or the socket is connected): it is open and the ready handler runs.
     */
    public final void onListening() {
        if (open || isShutdown()) return;
        open = true;
        if (readyHandler != null) readyHandler.run();
    }

    /**
     * A dispatcher has bound this listener at the address: the address is taken over and the
     * listener is open.
     */
    public final void bound(Object dispatcher, String what, ComponentMapper address) {
        if (address != null) updateEndpoint(address);
        onListening();
    }

    /**
     * Runs the task once this has ended.
     */
    public final boolean onDone(Runnable task) {
        return addRunnable(task);
    }

    /**
     * Ends at once with the reason.
     */
    public final boolean abort(CompletionResult reason) {
        return finish(reason);
    }

    public final void setReadyHandler(Runnable task) {
        readyHandler = task;
        if (open && task != null) task.run();
    }

    public final void setReceiver(ResultListener receiver) {
        this.receiver = receiver;
    }

    /**
     * The receiver of what arrives, or null.
     */
    public final ResultListener getReceiver() {
        return receiver;
    }

    public final void bind(Binder binder) {
        this.binder = binder;
    }

    public final void setBinder(Binder binder) {
        this.binder = binder;
    }

    public final Binder getBinder() {
        return binder;
    }

    /**
     * Runs the task once this has ended.
     */
    public final void addCloseListener(Runnable task) {
        addRunnable(task);
    }

    public final void addCloseHook(Runnable task) {
        addRunnable(task);
    }

    /**
     * Fails with the code; the comment says why.
     */
    public final boolean bind(int code, String comment) {
        Log.log(this + " fails: " + comment, 15, "socksys");
        return shutdown(code, Reasons.reasonWithText(code, comment));
    }

    public final boolean fail(int code, String comment) {
        return bind(code, comment);
    }

    /**
     * Ends with the final state of the target, which failed in the given phase.
     */
    public final boolean reportFailure(ShutdownTarget target, String phase) {
        return shutdownWithStatusOf(target, phase);
    }

    public final boolean childFailed(ShutdownTarget child, String phase) {
        return shutdownWithStatusOf(child, phase);
    }

    /**
     * A child has completed and is no longer attached.
     */
    public void completeChild(ChildCompletable child) {
        detachChild(child);
    }

    /**
     * Ends this when the target ends, with the target's final state.
     */
    public final void dependOn(ShutdownTarget target, String phase) {
        if (target instanceof Completable)
            ((Completable) target).addRunnable(new DependTask(this, target, phase));
        else if (target.isShutdown())
            shutdownWithStatusOf(target, phase);
    }

    /**
     * Ends with the code.
     */
    public final boolean terminate(int code) {
        return shutdown(code, Reasons.reasonFor(code));
    }

    public final boolean shutdown(int code) {
        return terminate(code);
    }

    /**
     * Ends successfully.
     */
    public final boolean finish() {
        return finish((CompletionResult) Signal.OK);
    }

    public final void close() {
        terminate(40036);
    }

    public boolean ready() {
        return isOpen();
    }

    public boolean isActive() {
        return !isShutdown();
    }

    public final boolean isComplete() {
        return isShutdown();
    }

    public final boolean isOpen() {
        return open && !isShutdown();
    }

    public final boolean isClosed() {
        return isShutdown();
    }

    /**
     * Still running and not yet open.
     */
    public final boolean isPending() {
        return isRunning() && !open;
    }

    public final String getStatus() {
        return describeStatus();
    }

    public final String describe() {
        return describeStatus();
    }

    /**
     * Completes the listener with the result, taking over the address first when one is given.
     */
    static void complete(SyncListenerBase owner, CompletionResult result, ConfigNode address) {
        if (address != null) owner.updateEndpoint(address);
        owner.finish(result);
    }

    static void dependencyEnded(SyncListenerBase owner, ShutdownTarget target, String phase) {
        if (!owner.isShutdown()) owner.shutdownWithStatusOf(target, phase);
    }

    /** Ends the owner when what it depends on has ended. */
    static final class DependTask implements Runnable {
        private final SyncListenerBase owner;
        private final ShutdownTarget target;
        private final String phase;

        DependTask(SyncListenerBase owner, ShutdownTarget target, String phase) {
            this.owner = owner;
            this.target = target;
            this.phase = phase;
        }

        public void run() {
            dependencyEnded(owner, target, phase);
        }
    }
}
