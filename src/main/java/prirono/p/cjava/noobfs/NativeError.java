/*
 * Unchecked error holding a native error code and its message; the constructor builds the text
 * with createMessage and no file.
 */
package prirono.p.cjava.noobfs;

public final class NativeError extends RuntimeException
{
  public final int errorcode;
  public final String msg;
  public final String file = null;
  
  public NativeError( int errorcode, String msg )
  {
    super( createMessage( null, errorcode, msg ) );
    this.errorcode = errorcode;
    this.msg = msg;
  }
  
  public static String createMessage( String file, int errorcode, String msg )
  {
    if ( file == null )
    {
      if ( msg == null )
        return "Error " + errorcode;

      // Here -1 means there is no code: (-1, "x") gives "x", while (5, "x") gives "[5] x".
      if ( errorcode != -1 )
        return "[" + errorcode + "] " + msg;
      
      return msg;
    }
      
    if ( msg == null )
      return file + ": error " + errorcode;

    if ( errorcode != -1 )
      return file + ": [" + errorcode + "] " + msg;

    return file + ": " + msg;
  }
  
}
