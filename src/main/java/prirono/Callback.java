/*
 * Interface with a single method that takes a result as a plain Object.
 */
package prirono;

public interface Callback
{
	void accept(Object result);
}
