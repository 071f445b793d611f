/*
 * Shutdown-aware control that is fed consumed amounts or running totals.
 */
package prirono;

public interface ThrottleControl 
    extends prirono.syncexec2.ShutdownNotifier, Tag3 {
    
    public void consume(long amount);

    public void setTotal(long value);
}
