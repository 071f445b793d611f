/*
 * Runnable subtype adding no members; InvokeRunnable implements it.
 */
package prirono.syncexec2;

public interface DisposableRunnable extends Runnable {


}
