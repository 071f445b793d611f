/*
 * Shares one listening task per prefix mapper among many targets, each registered under a 16-bit
 * sub-port. bind finds or creates the dispatcher in Context.prefixStreams and allocates ports. run
 * opens the task, adopts the concrete channel of a wildcard prefix and tells targets they are
 * bound. Each incoming connection must send a 2-byte sub-port, which SubportDispatcher resolves.
 * Wherever both locks are held, prefixStreamsLock is taken before the dispatcher's own lock.
 */
package prirono;

import prirono.collections.util.HashMap;
import prirono.syncexec2.Completable;
import prirono.syncexec2.CompletionResult;
import prirono.syncexec2.ReadTask;
import prirono.syncexec2.Reasons;
import prirono.util.OctoBuffer;

public final class PrefixDispatcher extends QueuedComponent implements PacketTarget,PacketHandler,Runnable {
  private final Context owner;
  private ComponentMapper prefix;
  private Listener activeTask;
  private final HashMap registrations;
  private final Waitable lock;
  private HashMap portsByKey;

  private PrefixDispatcher(SocketSystem s,ComponentMapper prefix) {
    super(s.component);
    activeTask=null;
    registrations=new HashMap();
    lock=Waitable.create(this);
    portsByKey=null;
    owner=s.system;
    this.prefix=prefix;
    s.component.execute(this);
  }

  public void run() {
    // The first run creates the task and registers this as its close listener, listener and ready
    // handler. Later runs check the task's state.
    if(activeTask == null) {
      activeTask=prefix.createWithContext(component.getSocketSystem(),this);
      addChild(activeTask);
      activeTask.addCloseListener(this);
      activeTask.setListener(this); activeTask.setReadyHandler(this);
      return;
    }
    if(activeTask.isClosed()) {
      shutdownWithStatusOf(activeTask,"prefixbase");
      return;
    }
    if(activeTask.isOpen()) {
      // A wildcard prefix is put in prefixStreams only once its concrete channel is known, keyed
      // by that channel.
      if(prefix != activeTask.getChannel() && prefix.isWildcard()) {
        prefix=activeTask.getChannel();
        synchronized(owner.prefixStreamsLock) {
          owner.prefixStreams.put(prefix,this);
        }
      }
      startIfIdle();
      final Object cl[];
      synchronized(lock) {
        cl=registrations.values();
      }
      for(int i=0;i < cl.length;i++) {
        ((ConnectionComponent)cl[i]).bound(this,"prefix",prefix);
      }
    }
  }

  public boolean acceptsStreams() {
    return true;
  }

  public void handle(OctoBuffer initial,ConnectionContext2 conn) {
    int registeredPort1=-1;
    if(portsByKey != null) {
      Object o;
      synchronized(lock) {
        o=portsByKey.get(conn.getKey());
      }
      if(o != null) {
        registeredPort1=((Short)o).shortValue() & 0xffff;
        OctoBuffer buffer=new OctoBuffer(2);
        buffer.putShort(registeredPort1);
        if(conn.write(buffer) != 2) {
          Log.log("Couldn't write 2 bytes on " + conn,138,"socksys");
          conn.close();
          return;
        }
      }else {
        registeredPort1=-1;
      }
    }
    // Every connection must send a 2-byte sub-port. The 5000 timeout is set only if the read has
    // not already ended.
    final ReadTask read2=new ReadTask(conn,2);
    read2.start();
    if(!read2.isClosed()) {
      read2.setTimeout(5000);
    }
    read2.whenDone(new SubportDispatcher(this,read2,(StreamSocket)conn,registeredPort1));
  }

  public static void bind(SocketSystem s,ComponentMapper prefix2,int[] port,ConnectionComponent target) {
    final Context owner=s.system;
    final ComponentMapper normalized=prefix2.withProperties(TransformContext.PRIMARY);
    synchronized(owner.prefixStreamsLock) {
      final Object o=owner.prefixStreams.get(normalized);
      final PrefixDispatcher disp;
      if(o instanceof PrefixDispatcher) {
        disp=(PrefixDispatcher)o;
      }else {
        // A wildcard dispatcher is kept out of the map here; run adds it under its concrete
        // channel.
        disp=new PrefixDispatcher(s.parent,normalized);
        if(!normalized.isWildcard()) {
          owner.prefixStreams.put(normalized,disp);
        }
      }
      for(int i=0;i < port.length;i++) {
        final int dynPort=disp.allocatePrefix(port[i],target,s.rng);
        // On failure only ports 0..i-1 were registered, and they already hold their resolved
        // numbers. Unregistering them undoes this call before the target fails.
        if(dynPort == 88888) {
          for(int j=0;j < i;j++) {
            disp.unregisterPrefix(port[j]);
          }
          target.fail(40106,"Already bound: prefix " + port[i] + " at " + normalized);
          return;
        }
        // A 99999 request is rewritten in place with the allocated port, so the caller and
        // ArrayFlushTask see the real value.
        if(port[i] == 99999) {
          port[i]=dynPort;
        }
      }
      target.bound(disp,"prefix",disp.prefix);
      target.onDone(new ArrayFlushTask(disp,port));
    }
  }

  /**
   * Returns the registered port, or 88888 on failure. Keys are shorts, so results lie in
   * -32768..32767 and neither 88888 nor 99999 can be a real key. A fixed port is truncated: 40000
   * is stored and returned as -25536, which unregisterPrefix casts back to the same key.
   */
  private int allocatePrefix(int port,ConnectionComponent target,ShortKeyGenerator rng) {
    if(!isActive()) {
      Log.log("Attempt to register in shut-down dispatcher for " + prefix,5,"socksys");
      return 88888;
    }
    Short port2;
    synchronized(lock) {
      if(port == 99999) {
        // Dynamic requests are refused at 21834 registrations. Below that, the generator is drawn
        // until a free key turns up.
        if(registrations.size() >= 21834) {
          Log.log("Very many prefixes on " + prefix + " in use; rejecting new dynamic port request",10,"socksys");
          return 88888;
        }

        for(short sport=rng.getKey();registrations.containsKey(port2 = new Short(sport));sport=rng.generateKey()) {}
      }else {
        port2=new Short((short)port);
        if(registrations.containsKey(port2)) {
          Log.log("Cannot register " + prefix + ":" + port + " -- already bound",12,"socksys");
          return 88888;
        }
      }
      registrations.put(port2,target);
    }
    if(owner.config.logEnabled) {
      Log.log("Registered stream prefix " + port2 + " on " + prefix,15,"socksys");
    }
    return port2.intValue();
  }

  public void unregisterPrefix(int port) {
    synchronized(lock) {
      // Only removing the last registration schedules ClosePendingTask, and it is scheduled
      // outside the lock.
      registrations.remove(new Short((short)port));
      if(!registrations.isEmpty()) {
        return;
      }
    }
    component.execute(new ClosePendingTask(this));
  }

  public void unregisterPrefixes(int[] ports) {
    for(int i=0;i < ports.length;i++) {
      unregisterPrefix(ports[i]);
    }
  }

  private ConnectionComponent[] detach(boolean ifEmpty) {
    synchronized(owner.prefixStreamsLock) {
      final ConnectionComponent[] na;
      synchronized(lock) {
        // With ifEmpty, a registration that arrived in the meantime cancels the detach and null is
        // returned.
        if(ifEmpty && !registrations.isEmpty()) {
          return null;
        }
        na=new ConnectionComponent[registrations.size()];
        registrations.values(na);
        registrations.clear();
      }
      // The map entry is removed only while it still points to this dispatcher.
      if(owner.prefixStreams.get(prefix) == this) {

        owner.prefixStreams.remove(prefix);
      }
      if(activeTask != null) {
        activeTask.close();
      }
      return na;
    }
  }

  @Override
  protected Object onClose(int state,Object cause) {
    final ConnectionComponent na[]=detach(false);
    final Object o=super.onClose(state,cause);
    notifyFinished(state,o);
    if(na == null || na.length == 0) {

      return o;
    }else {
      // Every target still registered at close is aborted with this dispatcher's prefix reason.
      final CompletionResult reason=Reasons.of(this,"prefix");
      for(int i=0;i < na.length;i++) {
        na[i].abort(reason);
      }
    }
    return o;
  }

  @Override
  public ConfigNode getConfigNode() {
    return prefix;
  }

  static ConnectionComponent[] detachOf(PrefixDispatcher p,boolean ifEmpty) {
    return p.detach(ifEmpty);
  }

  static boolean completeOf(PrefixDispatcher p,int code) {
    return p.complete(code);
  }

  static Context getOwner(PrefixDispatcher p) {
    return p.owner;
  }

  static ComponentMapper getPrefix(PrefixDispatcher p) {
    return p.prefix;
  }

  static Waitable getLock(PrefixDispatcher p) {
    return p.lock;
  }

  static HashMap getRegistrations(PrefixDispatcher p) {
    return p.registrations;
  }
}
