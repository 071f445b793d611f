/*
 * ShutdownTarget and ShutdownNotifier that adds stop(), plus stop with a given Signal.
 */
package prirono.syncexec2;

public interface ShutdownComponent extends ShutdownTarget, ShutdownNotifier {
	
	void stop();

	void stopWith(Signal signal);

}
