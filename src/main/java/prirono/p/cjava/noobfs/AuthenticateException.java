/*
 * Checked exception carrying an authentication failure message.
 */
package prirono.p.cjava.noobfs;

public final class AuthenticateException extends Exception
{

  public AuthenticateException( String string )
  {
    super(string);
  }
  public AuthenticateException( String string, int err )
  {
    // The code is appended with no separator: ("denied", 3) gives "denied3".
    this(string+err);
  }
}
