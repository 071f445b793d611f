/*
 * Interface that joins Operable and ShutdownComponent into one type and adds no members.
 */
package prirono.syncexec2;

public interface CombinedShutdownTarget extends Operable, ShutdownComponent
  {
  
  }
