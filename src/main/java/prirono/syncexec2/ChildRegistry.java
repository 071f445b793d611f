/*
 * ComponentNode that adds and removes DisposableRunnable instances and reports whether it is done.
 */
package prirono.syncexec2;

public interface ChildRegistry extends ComponentNode  {

	boolean addRunnable(DisposableRunnable run);

	boolean removeRunnable(DisposableRunnable run);

	boolean isDone();
}
