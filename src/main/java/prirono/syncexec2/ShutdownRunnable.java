/*
 * Runnable that, when run, hands the stored status code and result object to its owner's
 * performShutdown.
 */
package prirono.syncexec2;

public class ShutdownRunnable implements Runnable {

  /**
   * Holds the constructor's code argument. The constructor's reason argument is stored in arg and
   * passed as the result.
   */
  private final int reason;
  private final Object arg;


  ShutdownRunnable(final ComponentOperation n, final int code, final Object reason) {
	owner = n;
    this.reason = code;
    arg = reason;
  }
  
  final ComponentOperation owner;
  
  public void run()
    {
      owner.performShutdown( reason, arg);
    }

@Override
public String toString() {
	StringBuilder build = new StringBuilder();
	build.append( "arShutdown(");
	build.append( arg);
	build.append( ") on ");
	build.append( owner);
	return build.toString();
}
}
