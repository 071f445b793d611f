/*
 * A SocketFilter that accepts only ConnectMessage nodes; it passes null as the third argument to
 * its parent.
 */
package prirono;

public class ConnectMessageFilter extends SocketFilter {
   ConnectMessageFilter(String name, int rel) {
      super(name, rel, null);
   }

   @Override
   public boolean accepts(ConfigNode n) {
      if (n instanceof ConnectMessage) {
         return true;
      } else {
         return false;
      }
   }
}
