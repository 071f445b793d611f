package prirono.util;

import prirono.Action;
import prirono.HttpLoaderBase;
import prirono.collections.util.ObjectArray;
import prirono.collections.util.SharedMap;
import prirono.syncexec2.Completable;
import prirono.syncexec2.DisposableRunnable;
import prirono.syncexec2.Finishable;
import prirono.syncexec2.HandledTask;
import prirono.syncexec2.ShutdownNotifier;
import prirono.syncexec2.Signal;
import prirono.syncexec2.Stoppable;

/**
 * Makes the small runnables that components hand to each other: tasks that start, stop, close,
 * finish or remove something when run, and wrappers for tasks run on a component.
 */
public final class RunnableFactory {

    private RunnableFactory() {
    }

    /** Closes the target when run. */
    public static Runnable closeTask(ShutdownNotifier target) {
        return new StopTask(target, Signal.CLOSE);
    }

    /**
     * Stops the target with the close signal when run; two such hooks for the same target are
     * equal, so a set of hooks keeps only one.
     */
    public static DisposableRunnable fromNotifier(ShutdownNotifier target) {
        return new StopEqualClosure(target, Signal.CLOSE);
    }

    /** A close hook that stops the target with the close signal. */
    public static DisposableRunnable toCloseHook(ShutdownNotifier target) {
        return new StopEqualClosure(target, Signal.CLOSE);
    }

    /** A close hook that runs the action. */
    public static DisposableRunnable toCloseHook(Action closure) {
        return new ClosureShutdownTask(closure);
    }

    /** Stops the target when run. */
    public static DisposableRunnable stopperFor(Stoppable target) {
        return new StopperTask(target);
    }

    /** Finishes the target with the close signal when run. */
    public static DisposableRunnable wrap(Finishable target) {
        return new FinishTask(target);
    }

    /** Starts the target when run. */
    public static Runnable wrap(prirono.Startable target) {
        return new StartRunnable(target);
    }

    /** Cancels the loader when run, such as when whoever waits for it gives up. */
    public static Runnable wrap(HttpLoaderBase loader) {
        return new StopTask(loader, Signal.CANCEL);
    }

    /** Stops the target with the default (ok) signal when run. */
    public static Runnable wrapDefault(ShutdownNotifier target) {
        return new StopTask(target, Signal.OK);
    }

    /** Stops the target with the default (ok) signal when run. */
    public static Runnable wrapIeDefault(ShutdownNotifier target) {
        return new StopTask(target, Signal.OK);
    }

    /** Removes the watcher from the child's completion runnables when run. */
    public static Runnable wrapCompletable(Completable child, Runnable watcher) {
        return new DetachTask(child, watcher);
    }

    /**
     * Wraps a task to be run on a component: the task runs unless it has been cancelled through
     * {@link #createCancel} or the executor has shut down.
     */
    public static Runnable wrap(HandledTask task, prirono.syncexec2.Startable executor) {
        return new HandledRunner(task, executor);
    }

    /** Cancels a task wrapped by {@link #wrap(HandledTask, prirono.syncexec2.Startable)}. */
    public static Runnable createCancel(prirono.syncexec2.Startable executor, Runnable wrapped) {
        return new CancelTask(wrapped);
    }

    /** Tells the executor that a component it runs has shut down. */
    public static Runnable createShutdown(prirono.syncexec2.Startable executor) {
        return new NotifyShutdownTask(executor);
    }

    /** Removes the key from the map when run. */
    public static Runnable createRemover(SharedMap map, Object key) {
        return new RemoveTask(map, key);
    }

    /** Removes the element from the list when run. */
    public static Runnable removal(ObjectArray list, Object element) {
        return new ArrayRemoveTask(list, element);
    }

    /** Starts a thread that waits for the process to end and then runs the task. */
    public static void waitForProcess(Process process, DisposableRunnable task) {
        new ProcessClosure("wait for " + process, process, task).start();
    }

    /** Calls stop() on its target. */
    private static final class StopperTask implements DisposableRunnable {
        private final Stoppable target;

        StopperTask(Stoppable target) {
            this.target = target;
        }

        public void run() {
            target.stop();
        }

        @Override
        public String toString() {
            return "arStopper of " + target;
        }
    }

    /** Finishes its target with the close signal. */
    private static final class FinishTask implements DisposableRunnable {
        private final Finishable target;

        FinishTask(Finishable target) {
            this.target = target;
        }

        public void run() {
            target.finish(Signal.CLOSE);
        }

        @Override
        public String toString() {
            return "arFinish of " + target;
        }
    }

    /** Removes a watcher from a child. */
    private static final class DetachTask implements DisposableRunnable {
        private final Completable child;
        private final Runnable watcher;

        DetachTask(Completable child, Runnable watcher) {
            this.child = child;
            this.watcher = watcher;
        }

        public void run() {
            child.removeRunnable(watcher);
        }

        @Override
        public String toString() {
            return "arDetach of " + watcher + " from " + child;
        }
    }

    /** Runs a task unless cancelled or its executor has shut down. */
    private static final class HandledRunner implements Runnable {
        private final HandledTask task;
        private final prirono.syncexec2.Startable executor;
        private volatile boolean cancelled;

        HandledRunner(HandledTask task, prirono.syncexec2.Startable executor) {
            this.task = task;
            this.executor = executor;
        }

        void cancel() {
            cancelled = true;
        }

        public void run() {
            if (cancelled || (executor != null && executor.isShutdown())) return;
            task.run();
        }

        @Override
        public String toString() {
            return "arHandled " + task + (cancelled ? " (cancelled)" : "");
        }
    }

    /** Cancels a wrapped task. */
    private static final class CancelTask implements Runnable {
        private final Runnable wrapped;

        CancelTask(Runnable wrapped) {
            this.wrapped = wrapped;
        }

        public void run() {
            if (wrapped instanceof HandledRunner) {
                ((HandledRunner) wrapped).cancel();
            }
        }

        @Override
        public String toString() {
            return "arCancel of " + wrapped;
        }
    }

    /** Calls notifyShutdown() on an executor. */
    private static final class NotifyShutdownTask implements Runnable {
        private final prirono.syncexec2.Startable executor;

        NotifyShutdownTask(prirono.syncexec2.Startable executor) {
            this.executor = executor;
        }

        public void run() {
            executor.notifyShutdown();
        }

        @Override
        public String toString() {
            return "arShutdown of " + executor;
        }
    }
}
