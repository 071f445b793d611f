/*
 * Base for a timed operation whose start creates a ProxyReset as the active step and whose click
 * queues one ProxyRetry. getState reports the proxy of whichever of the two exists, preferring the
 * active one. Package-level static accessors let other classes in the package read and set the
 * private fields.
 */
package prirono;

import prirono.syncexec2.ChildCompletable;
import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.TimedOperation;
import prirono.syncexec2.TriggerOwner;

/**
 * Timed operation with at most one active ProxyReset and one pending ProxyRetry; onInit
 * creates the active one.
 */
public abstract class ControlledTask extends TimedOperation {
  
  protected abstract void onStart();

  private final Object payload;
  private final String label;

  private final ProxyExaminer3 scheduler;

  private final LongPair2 kind;

  private ProxyReset activeOp;

  private ProxyRetry pendingOp;

  public ControlledTask(SyncTSComponent componentContext, 
      LongPair2 kind, Object payload, String name) {
    super(componentContext);
    this.payload = payload;
    this.label = name;
    this.kind = kind;
    // The component's timer is cast to ProxyExaminer3, so any other timer type makes construction
    // throw ClassCastException.
    scheduler = (ProxyExaminer3) componentContext.getSocketSystem().getTimer();
  }

  public final void click() {
    // A click before start, after stop, or while a retry is already pending is dropped, so at most
    // one retry is ever queued.
    if (!isRunning() || pendingOp != null) {
      return;
    }
    // While running, an active reset is expected to exist; its absence is reported through
    // Assert.check.
    if (activeOp == null) {
      Assert.check(false,
          "prirono.proxy3.pmcontrol.ButtonClicked2.java(ButtonClicked2.java:54)");
    }
    pendingOp = new ProxyRetry(this);
  }

  protected abstract void onClick();

  public final LongPair2 getState() {
    // Falls back to NONE when neither a reset nor a retry exists.
    if (activeOp != null) {
      return activeOp.proxyHandle;
    }
    if (pendingOp != null) {
      return pendingOp.proxy;
    }
    return LongPair2.NONE;
  }

  @Override
  protected final void doStart() {
    activeOp = new ProxyReset(this);
  }

static ProxyRetry getPendingOp(ControlledTask arg0)
{
return arg0.pendingOp;
}

static ProxyReset getActiveOp(ControlledTask arg0)
{
return arg0.activeOp;
}

static ProxyExaminer3 getScheduler(ControlledTask arg0)
{
return arg0.scheduler;
}

/**
 * tryStart and attachTimerTask both register their argument as a child through addChild and return
 * its result.
 */
static boolean tryStart(ControlledTask arg0, ChildCompletable arg1)
{
return arg0.addChild(arg1);
}

static Object getPayload(ControlledTask arg0)
{
return arg0.payload;
}

static String getLabel(ControlledTask arg0)
{
return arg0.label;
}

static void setActiveOp(ControlledTask arg0, ProxyReset arg1)
{
arg0.activeOp = arg1;
}

static LongPair2 getKind(ControlledTask arg0)
{
return arg0.kind;
}

static boolean attachTimerTask(ControlledTask arg0, TriggerOwner arg1)
{
return arg0.addChild(arg1);
}

static void setPendingOp(ControlledTask arg0, ProxyRetry arg1)
{
arg0.pendingOp = arg1;
}
}
