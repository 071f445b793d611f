/*
 * Gets an octostream dispatcher for the request's transport, keyed by its primary form. A
 * lingering dispatcher is taken out of the context's datagramStreams map, rebound to the callback
 * and run. Otherwise a new dispatcher is created. In both cases a CompletionTask is then scheduled
 * on the callback's executor.
 */
package prirono;

/**********************************************************************************************************************
 * Sets up an octostream dispatcher, reusing a lingering one for the same address if there is one.
 **********************************************************************************************************************/
public class DispatcherTask implements Runnable {

   private final SocketSystem system;
   private final OctostreamProtocol request;
   private final ReconnectingSocket callback;

   DispatcherTask(final SocketSystem system, final OctostreamProtocol request, final ReconnectingSocket callback) {
      this.system = system; this.request = request; this.callback = callback;
   }

   @Override public void run() {
      final Context root = this.system.system;

      // The lookup and any new dispatcher both use this primary-form key, not the raw transport.
      final Host key = this.request.transport.withProperties(TransformContext.PRIMARY);
      final DispatchListener dispatcher;
      if (root.datagramStreams.containsKey(key)) {
         if(root.config.logEnabled) {
        	 Log.log("Reusing lingering octostream dispatcher for " + key,15,"octostrm");
         }
         // Removing the entry keeps a second request from taking the same lingering dispatcher.
         dispatcher = (DispatchListener)root.datagramStreams.remove(key);
         DispatchListener.setListener(dispatcher,this.callback);
         dispatcher.run();
      } else {
         dispatcher = new DispatchListener(this.system,key,this.callback,null);
         if(root.config.logEnabled) {
        	 Log.log("Creating a new octostream dispatcher at " + this.request.transport,15,"octostrm");
         }
      }
      this.callback.schedule(this.callback.executor,new CompletionTask(this,dispatcher,this.callback));
   }

}
