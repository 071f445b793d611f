/*
 * Interface for objects that accept a Throwable passed to handleError.
 */
package prirono.syncexec2;

public interface ErrorListener {
	
	void handleError( Throwable e);

}
