/*
 * Callback that receives an HttpRequest through its single accept method.
 */
package prirono;

public abstract interface ResultCallback {
	public abstract void accept(HttpRequest request);
}
