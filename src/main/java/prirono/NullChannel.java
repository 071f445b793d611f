/*
 * A stream with no real peer. The constructor finishes it at once with the given result, reads
 * return -1, available reports 1000, and limited reads skip bytes on the reader. Closing posts a
 * status task with reason 40103 while the stream is still running. An interest change posts a
 * ChannelPumpTask when a write handler is set.
 */
package prirono;

import prirono.syncexec2.CompletionResult;
import prirono.syncexec2.Reasons;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

public final class NullChannel extends AbstractStream {
   public NullChannel(SyncTSComponent c, CompletionResult r, ComponentMapper local, ComponentMapper remote) {
      super(c);
      this.localAddress = local;
      this.remoteAddress = remote;
      this.finish(r);
   }

   public NullChannel(SyncTSComponent c, CompletionResult r) {
      this(c, r, NullStreamAddress.NULL_STREAM, NullStreamAddress.NULL_STREAM);
   }

   public ComponentMapper getRoot() {
      return this.localAddress;
   }

   public ComponentMapper getParentContext() {
      return this.remoteAddress;
   }

   /**
    * Only option 14 returns TRUE; every other option returns null.
    */
   public Object setOption(int optionID, Object value) {
      return optionID == 14?Boolean.TRUE:null;
   }

   public int read(OctoBuffer a, int len) {
      return -1;
   }

   public int available() {
      return 1000;
   }

   /**
    * Returns 0 after shutdown; otherwise returns the number of bytes the reader skipped, narrowed
    * from long to int.
    */
   public int readBufferLimited(DataReader b, int len) {
      return (int)(this.isShutdown()?0L:b.skip((long)len));
   }

   /**
    * The shutdown task is posted to the component rather than run inline.
    */
   @Override
   protected void doClose() {
      if(this.isRunning()) {
         this.component.post(this.statusRunnable(40103, Reasons.reasonWithText(40103, "Null shutdown because EOF was written")));
      }
   }

   @Override
   protected void onInterestChanged() {
      if(this.writeHandler != null) {
         this.component.post(new ChannelPumpTask(this));
      }
   }

   @Override
   public String toString() {
      return new StringBuilder().append("NullChannel ").append(this.localAddress).append(" --> ").append(this.remoteAddress).toString();
   }

   private ComponentMapper localAddress;
   private ComponentMapper remoteAddress;
}
