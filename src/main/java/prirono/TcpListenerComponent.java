/*
 * Opens a listening socket as a blocking operation. createRequest binds to the configured endpoint
 * and returns OK, or reason 40102 with the I/O message. When shutdown finishes and the operation
 * failed, the listener (if opened) is signalled with the reason and the failure is reported to the
 * acceptor. On success, the acceptor gets the bound address when it differs from the requested
 * endpoint, a close hook for the listener is added, onListening is called, and accepting starts
 * through an AcceptHandler.
 */
package prirono;

import java.io.IOException;

import prirono.syncexec2.BlockingOperation;
import prirono.syncexec2.CompletionResult;
import prirono.syncexec2.Reasons;
import prirono.syncexec2.Results;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.RunnableFactory;

public class TcpListenerComponent extends BlockingOperation {
   @Override
   protected CompletionResult createRequest() {
      try {
         this.listener = this.server.openSocket(this.bindAddress.endpoint, this.bindAddress.reuseAddr);
      } catch (IOException e) {
         Log.log(e, new StringBuilder().append("Cannot listen on ").append(this.bindAddress).toString(), 15, "osf2tcp");
         return Reasons.reasonWithText(40102, e.getMessage());
      }

      return Results.OK;
   }

   @Override
   protected void onShutdownFinished() {
      if(!this.isSuccessful()) {
         if(this.listener != null) {
            this.listener.signal(this.getReason());
         }

         this.handler.reportFailure(this, "listener");
      } else {
         HostPort2 address = this.listener.getSocketAddress();
         if(!address.isSameAs(this.bindAddress.endpoint)) {
            this.handler.setAddress(new TcpAddress2(address));
         }

         AcceptHandler acceptHandler = new AcceptHandler(this, this.handler);
         // The close hook is in place before onListening and awaitAccept run.
         this.handler.addCloseHook(RunnableFactory.toCloseHook(this.listener));
         this.handler.onListening();
         this.listener.awaitAccept(acceptHandler);
      }

   }

   TcpListenerComponent(TcpSocketFactory f, SyncTSComponent c, String arg, Acceptor r, TcpSelector s, TcpAddress2 ep) {
      super(c, arg);
      this.owner = f;
      this.handler = r;
      this.server = s;
      this.bindAddress = ep;
      this.watchChild(r);
   }

   ListeningSocket listener;
   final TcpSocketFactory owner;
   private final TcpSelector server;
   private final TcpAddress2 bindAddress;
   private final Acceptor handler;
}
