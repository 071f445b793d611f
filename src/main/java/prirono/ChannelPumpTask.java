/*
 * When run, calls invokeInterests(false, true) on the channel repeatedly until it returns false.
 */
package prirono;

public class ChannelPumpTask implements Runnable {
   final NullChannel channel;

   ChannelPumpTask(NullChannel c) {
      this.channel = c;
   }

   public void run() {
      while(this.channel.invokeInterests(false, true)) {
         ;
      }

   }
}
