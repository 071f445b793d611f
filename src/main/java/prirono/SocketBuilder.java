/*
 * A shutdown handler tied to a ProxyExaminer3 that completes with one code after storing a
 * LongPair2 configuration, or with another code without one. scheduleAfter chains builders by
 * running ResolveCallback when the next one finishes. track holds back shutdown until each tracked
 * pending result completes.
 */
package prirono;

import prirono.syncexec2.ShutdownHandler2;
import prirono.syncexec2.ShutdownStep;
import prirono.syncexec2.SyncTSComponent;

public final class SocketBuilder extends ShutdownHandler2 implements prirono.syncexec2.PendingResult {
  private LongPair2 config;
  final ProxyExaminer3 owner;

  public SocketBuilder(ProxyExaminer3 owner,SyncTSComponent component) {
    super(component);
    this.owner=owner;
  }

  private SocketBuilder setConfig(LongPair2 config) {
    this.config=config;
    // The configuration is stored before completing, so completion callbacks can read it through
    // getConfig.
    complete(40001);
    return this;
  }

  private SocketBuilder configure() {
    complete(40029);
    return this;
  }

  private void scheduleAfter(SocketBuilder next) {
    next.whenDone(new ResolveCallback(this,next));
  }

  @Override
  protected boolean shutdown(int code, Object reason) {
    boolean handled=super.shutdown(code, reason);
    return handled;
  }

  /**
   * Keeps the builder from finishing its shutdown until what it waits for is over.
   */
  public final void track(prirono.syncexec2.PendingResult pending) {
    // TrackDone is attached only when addPreventor accepts the pending result, so each removal
    // matches an earlier addition.
    if (addPreventor(pending)) pending.onComplete(new TrackDone(this, pending));
  }

  /** Lets the builder finish once a tracked wait is over. */
  static final class TrackDone implements Runnable {
    private final SocketBuilder owner;
    private final prirono.syncexec2.PendingResult pending;

    TrackDone(SocketBuilder owner, prirono.syncexec2.PendingResult pending) {
      this.owner = owner;
      this.pending = pending;
    }

    public void run() {
      owner.removePreventor(pending);
    }
  }

  static LongPair2 getConfig(SocketBuilder s) {
    return s.config;
  }

  static SocketBuilder configureWith(SocketBuilder s,LongPair2 l) {
    return s.setConfig(l);
  }

  static SocketBuilder configureDefault(SocketBuilder s) {
    return s.configure();
  }

  static void scheduleChain(SocketBuilder s1,SocketBuilder s2) {
    s1.scheduleAfter(s2);
  }
}
