package prirono;

import prirono.syncexec2.ShutdownHandler2;
import prirono.syncexec2.ShutdownStep;
import prirono.syncexec2.SyncTSComponent;

/**
 * Shutdown handler that carries a config pair and can chain itself after another builder.
 */
public final class SocketBuilder extends ShutdownHandler2 {
  private LongPair2 config;
  final ProxyExaminer3 owner;

  public SocketBuilder(ProxyExaminer3 owner,SyncTSComponent component) {
    super(component);
    this.owner=owner;
  }

  private SocketBuilder setConfig(LongPair2 config) {
    this.config=config;
    // Completes at once with code 40001 after storing the config.
    complete(40001);
    return this;
  }

  private SocketBuilder configure() {
    complete(40029);
    return this;
  }

  private void scheduleAfter(SocketBuilder next) {
    // This builder's callback runs when next finishes.
    next.onDone(new ResolveCallback(this,next));
  }

  @Override
  protected boolean handleStep(ShutdownStep r) {
    boolean handled=super.handleStep(r);
    return handled;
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
