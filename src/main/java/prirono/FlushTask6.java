/*
 * Trigger that, when fired, drains the bufferState of the SslStreamChannel it was created for.
 */
package prirono;

import prirono.syncexec2.Trigger;
import prirono.syncexec2.TriggerOwner;

public class FlushTask6 extends Trigger {

  final SslStreamChannel owner;
  
  FlushTask6(SslStreamChannel owner, TriggerOwner context)
  {
    super(context);
    this.owner = owner;
  }

  @Override
public void fire() {
    owner.bufferState.drain();
  }
}
