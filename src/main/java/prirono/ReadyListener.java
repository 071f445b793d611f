/*
 * Child registry that also receives ReadyEvent notifications through onReady.
 */
package prirono;

import prirono.syncexec2.ChildRegistry;

public interface ReadyListener extends 
    ChildRegistry {
  void onReady(ReadyEvent e);
}
