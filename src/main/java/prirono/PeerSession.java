/*
 * Shares IntercomMultiplexer instances among ConnectAttempt listeners. addListener hands a
 * listener the first mux held in pendingRequests, or queues it and starts the connector from
 * newConnector if none has started. shutdown(mux) puts a live mux in pendingRequests, hands it to
 * every waiting listener and drops it once the mux is done. Connector failures go to the oldest
 * waiting listener through reportError, and onStop fails all listeners and aborts every held mux.
 */
package prirono;

import prirono.collections.util.CircularArrayList;
import prirono.syncexec2.CompletionResult;
import prirono.syncexec2.Operation;
import prirono.syncexec2.ShutdownTarget;
import prirono.syncexec2.ShutdownableComponent;
import prirono.syncexec2.Signal;
import prirono.syncexec2.StatusResult;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.RunnableFactory;

public abstract class PeerSession extends ShutdownableComponent {
  final String name;
  boolean started;
  final CircularArrayList listeners = new CircularArrayList();
  final CircularArrayList pendingRequests = new CircularArrayList();

  protected PeerSession(SyncTSComponent parent, String name) {
    super(parent);
    this.name = name;
  }

  protected abstract Operation newConnector();

  protected abstract AbstractPacketFactory createPeer(int i);
  protected abstract AbstractPacketFactory createMux();
  protected abstract AbstractPacketFactory createStreams();

  protected abstract void applyConfig(ErrorSink result, int production);

  @Override
  protected final void onStop() {
    // Fails every waiting listener before the session terminates.
    while (!listeners.isEmpty())
      reportError(this, "peermodel");
    failPending(currentSignal());
  }

  private void reportError(ShutdownTarget op, String desc) {
    // A result claiming success still reaches the listener as failure 40029, since no mux came
    // with it.
    if (op.isSuccessful()) {
      op = new StatusResult(40029, "Claimed success but produced no new mux");
    }
    // Each call fails only the oldest listener, which is why onStop loops until none is left.
    if (!listeners.isEmpty())
      ((ConnectAttempt) listeners.removeFirst()).onFailure(op, desc);
  }

  final void addListener(ConnectAttempt listener) {
    if (!pendingRequests.isEmpty()) {
      listener.onResult((IntercomMultiplexer) pendingRequests.getFirstKey());
      return;
    }
    listeners.add(listener);
    if (!started)
      startConnector();
  }

  private void startConnector() {
    Operation connector = newConnector();
    // A connector finished before start fails one listener and leaves started false, so a later
    // addListener tries again.
    if (connector.isFinished()) {
      reportError(connector, "peerconnector");
      return;
    }
    started = true;
    // Before the new connector runs, muxes still held are aborted with its signal.
    failPending(Signal.of(connector, connector.getResult()));
    connector.start();
    connector.whenDone(new PeerConnectorTask(this, connector));
  }

  public final void shutdown(IntercomMultiplexer mux) {
    if (isFinished()) {
      // A finished session aborts the mux instead of keeping it.
      mux.abort(new Signal("peer deconfiguration race"));
      return;
    }
    if (!mux.isAlive())
      return;
    pendingRequests.add(mux);
    while (!listeners.isEmpty())
      ((ConnectAttempt) listeners.removeFirst()).onResult(mux);
    mux.whenDone(RunnableFactory.removal(pendingRequests, mux));
  }

  final void removeRequest(IntercomMultiplexer mux) {
    // Moves the given mux from the front to the back only when it is first, so addListener hands
    // out a different mux next.
    if (!pendingRequests.isEmpty() && pendingRequests.getFirstKey() == mux) {
      pendingRequests.removeFirst();
      pendingRequests.addLast(mux);
    }
  }

  final void failPending(Signal op) {
    while (!pendingRequests.isEmpty()) {
      ((IntercomMultiplexer) pendingRequests.removeFirst()).abort(op);
    }
    // Only a session that is already stopping takes the result; starting a connector does not end
    // a running one.
    if (!isRunning())
      finish((CompletionResult) op);
  }

  static void reportErrorTo(PeerSession session, ShutdownTarget op, String desc) {
    session.reportError(op, desc);
  }
}
