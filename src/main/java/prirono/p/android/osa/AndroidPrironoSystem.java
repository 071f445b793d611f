package prirono.p.android.osa;

import prirono.collections.util.HashMap;
import prirono.collections.util.MMapIterator;
import prirono.playback.PrironoSystem;
import prirono.playback.StreamPlayer;
import prirono.osa2.listeners.PrironoLauncher;

/**
 * AndroidPrirono system needs to handle the open attributes in order to set those values onto each
 * stream player it creates.
 */

public final class AndroidPrironoSystem extends PrironoSystem
{
  /**
   * Copied onto every player this system creates; a null map makes createStreamPlayer throw a
   * NullPointerException.
   */
  private HashMap openAttributes;

  public AndroidPrironoSystem( PrironoLauncher launcher, String clientDescription, HashMap openAttributes )
  {
    super( launcher, clientDescription );
    this.openAttributes = openAttributes;
  }
  
  /**
   * Override to set the open attributes.
   */
  
  @Override
  public StreamPlayer createStreamPlayer( String name )
  {
    StreamPlayer player = super.createStreamPlayer( name );
    // Keys and values are cast to String, so any other type in the map fails with a
    // ClassCastException each time a player is created.
    MMapIterator iter = openAttributes.iterator();
    while( iter.advance() )
    {
      player.setOpenAttribute( (String)iter.key(), (String)iter.value() );
    }
    
    return player;
  }
}
