/*
 * IOException holding a native error code and message, with text from NativeError.createMessage
 * and no file: (2, "gone") gives "[2] gone".
 */
package prirono.p.cjava.noobfs;

import java.io.IOException;

public final class NativeIOException extends IOException
{
  public final int errorcode;
  public final String file = null;
  public final String msg;
  
  public NativeIOException( int errorcode, String msg )
  {
    super( NativeError.createMessage( null, errorcode, msg ) );
    this.errorcode = errorcode;
    this.msg = msg;
  }
  
}
