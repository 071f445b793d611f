/*
 * Coordinates a TCP select thread and the dispatch of ready connections. The constructor attaches
 * a DelayedTaskQueue and registers the completions event as a completion runnable. It then creates
 * a TcpSelectThread and starts it only if adding itself as a shutdown preventor succeeds. Each run
 * dispatches pendingKeys and then fires completions. Scheduled tasks and closing both synchronize
 * on selectThread. Closing wakes the select loop and fails every registered connection with the
 * shutdown result.
 */
package prirono;

import java.io.IOException;

import prirono.collections.util.Collection;
import prirono.collections.util.IIterator;
import prirono.collections.util.InsertionOrderSet;
import prirono.syncexec2.SyncTSComponent;

public final class TcpSelector extends prirono.syncexec2.ShutdownHandler2 implements Runnable {
    final TcpSocketFactory owner;
    private PollStruct readyTask;
    private PollStruct wakeTask;
    CountListener listener;
    boolean running = false;
    /** Set by the select thread when it gave up because the selector kept failing. */
    boolean selectorFailed = false;
    final AbstractSocketFactory network;
    final prirono.util.Event completions = new prirono.util.Event();
    final prirono.syncexec2.DelayedTaskQueue dispatcher;

    /**
     * Besides naming the select wait, this object is the lock for pendingTasks and for close.
     */
    final Waitable selectThread = Waitable.create(this + " select");
    final InsertionOrderSet selectionKeys = new InsertionOrderSet();
    boolean dispatching = false;
    Collection pendingKeys;
    prirono.syncexec2.RunnableQueue pendingTasks;
    TcpSelectThread selector;

    /**
     * Shared failure result, code 40107, handed out through getFatalError.
     */
    private static final prirono.syncexec2.CompletionResult FATAL_ERROR = prirono.syncexec2.Reasons.reasonWithText(40107,
                                                                                               "Fatal problem with TcpSelector");


    public TcpSelector(TcpSocketFactory tcpSocketFactory, SyncTSComponent component) throws IOException {
        super(component);
        owner = tcpSocketFactory;
        network = tcpSocketFactory.factory;
        dispatcher = new prirono.syncexec2.DelayedTaskQueue(component);
        attachChild(dispatcher);
        addCompletionRunnable(completions);
        selector = new TcpSelectThread(this);
        // When registration as a preventor fails, the select thread is created but never started.
        if (!addPreventor(this))
            return;
        else
            selector.start();
    }


    private void scheduleTask(Runnable task) {
        synchronized (selectThread) {
            // The queue is created lazily. Waking readyTask, when one is set, lets the select
            // thread notice the new task.
            if (pendingTasks == null)
                pendingTasks = new prirono.syncexec2.RunnableQueue();
            pendingTasks.addRunnableUnique(task);
            if (readyTask != null)
                readyTask.wakeup();
        }
    }


    public void run() {
        // pendingKeys must be non-null here, since size and iterator are called unconditionally.
        if (listener != null)
            listener.onCount(pendingKeys.size());
        dispatching = true;
        IIterator keys = pendingKeys.iterator();
        // Dispatch stops early once shutdown is set; any keys left are discarded when pendingKeys
        // is cleared.
        while (keys.hasNext() && !isShutdown()) {
            TaskHandle selectionKey = (TaskHandle)keys.next();
            AbstractConnection attachment = (AbstractConnection)selectionKey.getAttachment();
            // Each connection first receives its ready size and then processes it.
            attachment.signal(selectionKey.getSize());
            attachment.process();
        }
        dispatching = false;
        pendingKeys = null;


        // Fires after every pass, including one cut short by shutdown.
        completions.signal();
    }

    private void wakeSelector() {
        // Copying to a local keeps the null check and the call on the same object even if the
        // field is cleared concurrently.
        PollStruct selectorWake = wakeTask;
        if (selectorWake != null)
            selectorWake.wakeup();
    }


    public TcpSocketChannel openChannel() throws IOException {
        return new TcpSocketChannel(this, network.newSocket(), false);
    }

    public TcpSocketChannel openBoundChannel(boolean useStartTls, HostPort2 localhost) throws IOException {
        return new TcpSocketChannel(this, network.openServerSocket(useStartTls, localhost), false);
    }


    public ListeningSocket openSocket(HostPort2 address, boolean isServerSocket) throws IOException {
        return new ListeningSocket(this, network.openSocket(address, isServerSocket));
    }


    @Override
    public void stopWith(prirono.syncexec2.Signal completionResult) {
        // Only a running selector reacts: it sets status 10007, wakes the select thread so it can
        // notice, and then finishes.
        if (isRunning()) {
            setStatus(10007);
            wakeSelector();
            finish((prirono.syncexec2.CompletionResult)completionResult);
        }
    }

    @Override
    protected Object onClose(int reason, Object value) {
        synchronized (selectThread) {
            // Shutdown state is set under the same lock that scheduleTask uses, before the wake
            // handle is closed.
            setShutdown(reason, value);
            PollStruct selectorWake = wakeTask;
            if (selectorWake != null)
                selectorWake.close();
            // Works on a snapshot of registered connections. Each one receives the shutdown result
            // and then -1, and is then processed.
            Object[] keys = selectionKeys.keys();
            for (int i = 0; i < keys.length; i++) {
                AbstractConnection attachment = (AbstractConnection)keys[i];
                attachment.signal(getResult());
                attachment.signal(-1);
                attachment.process();
            }
        }
        // The superclass close runs after the lock is released.
        return super.onClose(reason, value);
    }

    @Override
    public String toString() {
        return "TCP selector for " + component;
    }


    static PollStruct getReadyTask(TcpSelector x) {
        return x.readyTask;
    }

    static void setReadyTask(TcpSelector x, PollStruct newReadyTask) {
        x.readyTask = newReadyTask;
    }

    static void setWakeTask(TcpSelector x, PollStruct newWakeTask) {
        x.wakeTask = newWakeTask;
    }

    static prirono.syncexec2.CompletionResult getFatalError() {
        return FATAL_ERROR;
    }

    /**
     * Returns whatever finish reports for the given reason.
     */
    static boolean handleError(TcpSelector x, prirono.syncexec2.CompletionResult reason) {
        return x.finish(reason);
    }

    /**
     * Removes obj from this selector's shutdown preventors.
     */
    static void handleObject(TcpSelector x, Object obj) {
        x.removePreventor(obj);
    }

    static void wakeSelectorOf(TcpSelector x) {
        x.wakeSelector();
    }

    static void scheduleOn(TcpSelector x, Runnable task) {
        x.scheduleTask(task);
    }
}
