/*
 * Receives a Signal result through its single onResult callback.
 */
package prirono.syncexec2;

public interface ResultConsumer {

	void onResult(Signal result);
}
