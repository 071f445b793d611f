/*
 * Base class that logs its ReaderException check status, or a note that it is null, under
 * "finalize" at level 15; the check flag is static, shared by all instances.
 */
package prirono.syncexec2;

import prirono.Log;
import prirono.ReaderException;

public abstract class FinalizeGuard
{
  private static boolean checksEnabled = true;
  private ReaderException checkStatus;
  
  public static void setChecksEnabled( boolean value )
  {
    FinalizeGuard.checksEnabled = value;
  }
  
  public final void logCheckStatus( String desc ) 
  {
    if( checkStatus == null )
    {
      Log.log( "checkstatus for " + desc + " is null", 15, "finalize" );
    }
    else
    {
      Log.log( checkStatus, "Value of checkstatus for " + desc, 15, "finalize" );
    }
  }
  
  /**
   * Final and empty, so no subclass can add finalization work.
   */
  @Override
  protected final void finalize() {}
  
}
