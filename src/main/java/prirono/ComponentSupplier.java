/*
 * Task context and service that hands out one component.
 */
package prirono;

public interface ComponentSupplier extends prirono.syncexec2.TaskContext, Service
{
    public Marker5 getComponent();
}
