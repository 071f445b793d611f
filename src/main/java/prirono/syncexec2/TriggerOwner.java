package prirono.syncexec2;

/**
 * Owns triggers: they run on its component.
 */
public interface TriggerOwner extends Completable
{
  SyncTSComponent getComponent();
}
