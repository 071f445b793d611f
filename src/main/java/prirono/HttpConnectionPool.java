/*
 * Keeps outgoing HTTP connections in per-remote lists for reuse. returnConnection appends a
 * connection that is still open, sets its pool field to this pool and schedules it on the
 * component with delay 300000. borrowConnection takes connections from the same end of the list
 * and clears the pool field. On shutdown, every list is closed and the map is emptied.
 */
package prirono;

import prirono.collections.util.CircularArrayList;
import prirono.collections.util.HashMap;
import prirono.collections.util.TimeoutHashMap2;
import prirono.syncexec2.Closer;
import prirono.syncexec2.ComponentListener;
import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.TimedOperation;
import prirono.util.PacketBuffer;

public final class HttpConnectionPool extends TimedOperation {
   public HttpConnectionPool(SyncTSComponent c) {
      super(c);
      this.cachedConnections = new HashMap();
      this.buffer = new PacketBuffer(8000);
      c.addShutdownHook(getShutdownRunnable());
      this.idlePool = new TimeoutHashMap2(c);
   }

   /**
    * A connection is pooled only while neither it nor the pool is done; otherwise it is closed. A
    * connection whose pool field is already set fails the require check.
    */
   void returnConnection(OutgoingHttpConnection cachedConnection) {
      if(!cachedConnection.isDone() && !this.isDone()) {
         if(cachedConnection.pool != null) {
            Assert.require(false, "prirono.socket3.http.client.HttpClientInternal.java(HttpClientInternal.java:58)");
         }

         cachedConnection.pool = this;
         CircularArrayList list = (CircularArrayList)this.cachedConnections.get(cachedConnection.remote);
         if(list == null) {
            this.cachedConnections.put(cachedConnection.remote, list = new CircularArrayList());
         }

         // Entries are added at the tail and borrowConnection removes from the tail, so the most
         // recently returned connection is reused first.
         list.addLast(cachedConnection);
         this.component.schedule(300000L, cachedConnection);
      } else {
         Closer.close(cachedConnection);
      }
   }

   /**
    * Returns null when the remote has no entry. Otherwise it pops from the tail, clearing each
    * connection's pool field, until it finds one that is running.
    */
   OutgoingHttpConnection borrowConnection(ComponentMapper remote) {
      CircularArrayList list = (CircularArrayList)this.cachedConnections.get(remote);
      if(list == null) {
         return null;
      } else if(list.isEmpty()) {
         Log.log(new StringBuilder().append("Found empty list in cachedConnections for ").append(remote).toString(), 5, "HTTPstack");
         this.cachedConnections.remove(remote);
         return null;
      } else {
         OutgoingHttpConnection connection;
         // Connections that are not running are skipped. When the list runs empty, its entry is
         // removed and the last popped connection is returned without an isRunning check.
         do {
            connection = (OutgoingHttpConnection)list.removeLast();
            connection.pool = null;
            if(list.isEmpty()) {
               this.cachedConnections.remove(remote);
               return connection;
            }
         } while(!connection.isRunning());

         return connection;
      }
   }

   @Override
   protected void onShutdown() {
      // The lists are copied out and the map is cleared before any connection is closed.
      CircularArrayList[] lists = new CircularArrayList[this.cachedConnections.size()];
      this.cachedConnections.values(lists);
      this.cachedConnections.clear();
      CircularArrayList[] all = lists;
      int count = lists.length;

      for(int i = 0; i < count; ++i) {
         Closer.closeAll(all[i]);
      }

      super.onShutdown();
   }

   final HashMap cachedConnections;
   final PacketBuffer buffer;
   final TimeoutHashMap2 idlePool;
}
