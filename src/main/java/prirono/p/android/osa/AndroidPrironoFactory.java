/*
 * Builds an AndroidPrironoSystem from the launcher, client description and open attributes, then
 * passes it and the initializer to SystemUtils.dispatch before returning it.
 */
package prirono.p.android.osa;

import prirono.collections.util.HashMap;
import prirono.playback.SystemUtils;
import prirono.osa2.listeners.PrironoLauncher;
import prirono.platform2.android.OctoLogMessageReceiver;

/**
 * Creates an instance of AndroidPrironoSystem.
 */
public final class AndroidPrironoFactory
{
  
  public static AndroidPrironoSystem createSystem( 
      PrironoLauncher launcher, OctoLogMessageReceiver logger, Runnable initializer, String clientDescription, HashMap openAttributes )
  {
    // The system keeps the attribute map and copies each entry onto every stream player it
    // creates.
    AndroidPrironoSystem system = new AndroidPrironoSystem( launcher, clientDescription, openAttributes );
    
    SystemUtils.dispatch( system, initializer );
    return system;
  }

}
