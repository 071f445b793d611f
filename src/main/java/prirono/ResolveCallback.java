package prirono;

/** Passes the result of the source builder on to the target, or falls back to the default when the source failed. */
public class ResolveCallback implements Runnable {

   final SocketBuilder target;
   private final SocketBuilder source;

   /*package*/ ResolveCallback(final SocketBuilder target, final SocketBuilder source) {
      this.target = target;
      this.source = source;
   }

   /**
    * When the source failed, the target gets the default configuration instead of the source's
    * configuration.
    */
   @Override public void run() {
      if (source.isSuccess()) {
    	  SocketBuilder.configureWith(target, SocketBuilder.getConfig(source));
      } else {
         SocketBuilder.configureDefault(target);
      }
   }

}
