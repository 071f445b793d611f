/*
 * Single-method factory that builds an HttpStream2 from the given DisposableRunnable.
 */
package prirono;

public interface ComponentFactory2 {

	public HttpStream2 create(prirono.syncexec2.DisposableRunnable exec);
}
