package prirono.syncexec2;

/**
 * The status codes of components and operations. Codes from 10000 to 19999 are running states
 * (10003 is "created, not yet started"); codes from 40000 to 49999 are final shutdown states, of
 * which 40001 is the only successful one.
 */
public final class StatusCodes
{
  private StatusCodes() {}

  /**
   * True for a running code, that is one a component may still change from.
   */
  public static boolean isRunning( int code )
  {
    return code >= 10000 && code < 20000;
  }

  public static boolean isRunningCode( int code )
  {
    return isRunning( code );
  }

  /**
   * True for a final code, that is one that a shutdown leaves behind.
   */
  public static boolean isShutdown( int code )
  {
    return code >= 40000 && code < 50000;
  }

  public static boolean isShutdownCode( int code )
  {
    return isShutdown( code );
  }

  public static boolean isTerminal( int code )
  {
    return isShutdown( code );
  }

  /**
   * A final code other than 40001.
   */
  public static boolean isFailure( int code )
  {
    return isShutdown( code ) && code != 40001;
  }

  /**
   * The name of the code, or null for a code without one.
   */
  public static String nameOf( int code )
  {
    switch( code )
    {
      case 10000: return "running";
      case 10002: return "draining";
      case 10003: return "created";
      case 10005: return "idle";
      case 10007: return "stopping";
      case 40001: return "done";
      case 40003: return "unreachable";
      case 40017: return "lookup failed";
      case 40025: return "internal error";
      case 40027: return "no route";
      case 40029: return "failed";
      case 40036: return "closed";
      case 40102: return "i/o error";
      case 40103: return "end of stream";
      case 40104: return "protocol error";
      case 40105: return "timeout";
      case 40106: return "already bound";
      case 40107: return "fatal error";
      case 40120: return "connection lost";
      case 40125: return "inactive";
      default: return null;
    }
  }

  /**
   * The name and number of the code, e.g. "done(40001)".
   */
  public static String describe( int code )
  {
    String name = nameOf( code );
    if( name == null )
      return "status(" + code + ")";
    return name + "(" + code + ")";
  }
}
