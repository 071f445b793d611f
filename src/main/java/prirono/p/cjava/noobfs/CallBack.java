/*
 * Forwards native log calls to Log.log, with the tag moved before the level.
 */
package prirono.p.cjava.noobfs;

import prirono.Log;

public final class CallBack
{
  public static void log ( Object o, int level, String tag, String logmsg )
  {
    Log.log( o, tag, level, logmsg );
  }
}
