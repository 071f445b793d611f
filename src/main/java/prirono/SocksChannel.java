/*
 * A channel bound to one SocksRoute prefix on a shared PrefixgramDispatcher2. Construction
 * registers the type code with the dispatcher and marks the channel attached, or shuts it down
 * with 40106 if registration fails. Encoding, length decoding, matching and sending all delegate
 * to the dispatcher's prefixgram, with the length adjusted by two for negative codes. moveTo
 * builds a replacement on another component and then shuts this channel down.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;
import prirono.util.OctoBuffer;

public final class SocksChannel extends SocksChannelBase {
   private SocksChannel(SyncTSComponent component, SocksRoute route, PrefixgramDispatcher2 dispatcher, int mode) {
      super(component, route);
      this.endpoint = route;
      this.manager = dispatcher;
      this.typeCode = route.prefix;
      if(dispatcher.registerPrefix(this.typeCode, this, mode)) {
         this.attached = true;
      } else {
         this.shutdown(40106);
      }

   }

   @Override
   public AbstractMessage getEndpoint() {
      return this.endpoint;
   }

   // A negative type code means packets carry a two-byte prefix in front of the payload.
   @Override
   protected AbstractMessage encodeBody(OctoBuffer buffer, int length, Object context) {
      // With a negative code and length 12, the prefixgram encodes 10 bytes and the result is a
      // SocksEncodedRoute. A non-negative code encodes all 12 bytes and gives a ThresholdGridgram.
      return this.typeCode < 0?new SocksEncodedRoute(this.typeCode, this.manager.prefixgram.encodeBody(buffer, length - 2, context)):new ThresholdGridgram(this.typeCode, this.manager.prefixgram.encodeBody(buffer, length, context));
   }

   @Override
   protected int decodeLength(OctoBuffer buffer, int length, Object context) {
      int payloadLength = this.typeCode < 0?length - 2:length;
      // SocksRoute.of combines the prefixgram's result with this channel's type code.
      return SocksRoute.of(this.manager.prefixgram.decodeLength(buffer, payloadLength, context), this.typeCode);
   }

   /**
    * A message matches only if it is a SocksRoute whose prefix equals this channel's code and
    * whose target the prefixgram accepts at the payload length.
    */
   @Override
   protected boolean matches(AbstractMessage message, OctoBuffer buffer, int length, Object context) {
      if(!(message instanceof SocksRoute)) {
         return false;
      } else {
         SocksRoute route = (SocksRoute)message;
         if(route.prefix == this.typeCode && this.manager.prefixgram.matches(route.target, buffer, this.typeCode < 0?length - 2:length, context)) {
            return true;
         } else {
            return false;
         }
      }
   }

   @Override
   public boolean sendTo(AddressedBuffer out, OctoBuffer buffer, int length, AbstractMessage destination) {
      if(destination instanceof SocksRoute) {
         SocksRoute route = (SocksRoute)destination;
         // The two-byte code is prepended before sending and skipped afterwards, so the caller's
         // buffer goes back to its payload.
         if(this.typeCode < 0 && route.prefix == this.typeCode) {
            buffer.prependShort(this.typeCode);
            boolean sent = this.manager.prefixgram.sendTo(out, buffer, length, route.target);
            buffer.skip(2L);
            return sent;
         }

         // Any non-negative prefix is sent as is; every other destination is logged at level 5 and
         // returns false.
         if(route.prefix >= 0) {
            return this.manager.prefixgram.sendTo(out, buffer, length, route.target);
         }
      }

      Log.log(new StringBuilder().append("Cannot send from ").append(this.getEndpoint()).append(" to ").append(destination).toString(), 5, "socksys");
      return false;
   }

   @Override
   public SocksChannelBase moveTo(SyncTSComponent component, Binder binder) {
      // Only a pending channel can move; otherwise the attempt is logged and null is returned.
      if(!this.isPending()) {
         Log.log(new StringBuilder().append("Cannot move ").append(this).append(": our status is ").append(this.describe()).toString(), 15, "socksys");
         return null;
      } else {
         SocksChannel moved = new SocksChannel(component, this.endpoint, this.manager, 5);
         moved.setBinder(binder);
         // The replacement has just registered the same prefix with mode 5. Clearing attached
         // first stops onClose from unregistering that prefix.
         this.attached = false;
         this.shutdown(40036);
         return moved;
      }
   }

   @Override
   protected Object onClose(int code, Object reason) {
      // Unregisters only while the channel holds the prefix, which is not the case after a failed
      // registration or a move.
      if(this.attached) {
         this.manager.unregisterPrefix(this.typeCode, this);
      }

      return super.onClose(code, reason);
   }

   @Override
   public int getDelay(long now) {
      // Falls back to 1000 when the dispatcher has no prefixgram.
      return this.manager.prefixgram == null?1000:this.manager.prefixgram.getDelay(now);
   }

   @Override
   public ConfigNode getAddress() {
      return this.getEndpoint();
   }

   /**
    * Delegates to the private constructor and does not use the last argument.
    */
   SocksChannel(SyncTSComponent component, SocksRoute route, PrefixgramDispatcher2 dispatcher, int mode, SocksChannel unused) {
      this(component, route, dispatcher, mode);
   }

   private final SocksRoute endpoint;
   private final PrefixgramDispatcher2 manager;
   private final int typeCode;
   private boolean attached;
}
