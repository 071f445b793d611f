package prirono.p.android.osa;

import prirono.collections.util.HashMap;
import prirono.playback.PrironoSystem;
import prirono.osa2.listeners.PrironoLauncher;
import prirono.platform2.android.OctoLogMessageReceiver;

/**
 * This is the point of contact for creation of prirono system.
 */

public final class AndroidPrironoCreator
{
  
  /**
   * Single entry point for building the Android system; all arguments go unchanged to
   * AndroidPrironoFactory.createSystem.
   */
  public static PrironoSystem create( PrironoLauncher launcher, OctoLogMessageReceiver logger, Runnable initializer, String clientDescription, HashMap openAttributes )
  {
    return AndroidPrironoFactory.createSystem( launcher, logger, initializer, clientDescription, openAttributes );
  }

}
