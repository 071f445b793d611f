package prirono;

import prirono.syncexec2.ShutdownableComponent;
import prirono.syncexec2.SyncTSComponent;

/**
 * Tracks the read and write interests of a socket and invokes the
 * registered handlers when the socket becomes ready.
 */
public class SocketInterests extends ShutdownableComponent {
  // These variables are used to record the last handlers issued
  // so we can compare when we unset the reading/writing handlers.

  public Cancellable readHandler
    = null;

  public StreamLink writeHandler
    = null;
  
  /**
   * Cleared by invokeInterests before calling a handler and set by the unset methods, so a handler
   * that unsets itself during its own call is not logged and unset a second time.
   */
  public boolean readUnsetFlag;
  public boolean writeUnsetFlag;
  
  public SocketInterests( SyncTSComponent synced ) {
    super( synced );
  }
  
  protected void onInterestChanged() {
    // do nothing
  }
  
  /**
   * Only one read handler is kept. A different handler replaces the current one and the
   * replacement is logged. Ignored after shutdown.
   */
  public void setReadHandler( Cancellable handler ) {
    if (isShutdown())
      return;
    if (this.readHandler!=null && this.readHandler!=handler) {
      Log.log(readHandler+" already interested in reading "+this+". Discards in favor of "+handler, 5, "OSK1");
    }
    this.readHandler = handler;
    onInterestChanged();
  }

  // called to disable a read handler
  public void unsetReadHandler (final Cancellable myCanceled) {
    // Null acts as a wildcard that clears any handler. A handler other than the current one leaves
    // the current handler in place.
    if ( (myCanceled==null || this.readHandler==myCanceled) || this.readHandler==null ) {
      this.readUnsetFlag = true;
      this.readHandler = null;
    } else {
      Log.log("Attempt to unset read handler "+myCanceled+", but current handler " +
          "is "+this.readHandler, 5, "OSK1");
    }
  }
  
  public final boolean hasReadHandler() {
    if (this.readHandler!=null) {
      return true;
    } else {
      return false;
    }
  }

  // register the handler to be invoked when the socket is ready for writing
  public void addListener(StreamLink listener1) {
    if (isShutdown())
      return;
    if (this.writeHandler!=null && this.writeHandler!=listener1) {
      Log.log(writeHandler+" already interested in writing "+this+". Discards in favor of "+listener1, 5, "OSK1");
    }
    this.writeHandler = listener1;
    onInterestChanged();
  }
  
  // when a writer is done with the socket the owner function must call this!
  public void removeListener(final StreamLink myStreamListener) {
    // Same rule as unsetReadHandler: null or the current listener clears the handler, and a stale
    // listener is only logged.
    if (myStreamListener==null || this.writeHandler==myStreamListener || this.writeHandler==null ) {
      this.writeUnsetFlag = true;
      this.writeHandler = null;
    } else { 
      Log.log("Attempt to unset write handler "+myStreamListener+", but current handler " +
          "is "+this.writeHandler, 5, "OSK1");
    }
  }

  /**
   * Invokes the registered handlers for the directions the socket is ready for.
   * A handler that neither unsets nor replaces itself during the call is
   * unset afterwards.
   * 
   * @param readReady set to true if the socket ready for read operations.
   * @param writeReady set to true if the socket ready for write operations.
   * @return true if one of handler were called, otherwise false
   */
  public final boolean invokeInterests( boolean readReady, boolean writeReady) {
    boolean result = false;
    
    if (isShutdown())
      return false; // No need for invocation
    
    // Both directions may run in one call. The read handler always runs before the write handler.
    if (readReady && this.readHandler!=null) {
      Cancellable tmp = this.readHandler;
      // Reset so that an unset made during tmp.cancel() can be told apart from one made before.
      this.readUnsetFlag = false;
      tmp.cancel();
      // If the handler neither unset itself nor installed a replacement, it is dropped, so it is
      // not invoked again on every ready event.
      if (!readUnsetFlag && tmp==this.readHandler) {
        Log.log("Read handler "+tmp+" did not justify invocation for " +
              this+" and will be unset", 5, "OSK1");
        this.readHandler = null;
      }
      result = true;
    }
    
    if (writeReady && this.writeHandler!=null) {
      StreamLink tmp = this.writeHandler;
      this.writeUnsetFlag = false;
      tmp.release();
      if (!writeUnsetFlag && tmp==this.writeHandler) {
        Log.log("Write handler "+tmp+" did not justify invocation for " +
            this+" and will be unset", 5, "OSK1");
        this.writeHandler = null;
      }
      result = true;
    }
    
    return result;
  }
  
  /**
   * Returns true only if some interest was still registered. Both handlers are cleared in that
   * case, and op only names the attempted operation in the log.
   */
  public final boolean clearInterests(String op) {
    if (this.readHandler!=null || this.writeHandler!=null) {
      Log.log("Attempt " + op + " on socket with live interests: "
          +this.readHandler+" for reading; " + this.writeHandler + " for writing", 5, "OSK1");
      this.readHandler = null;
      this.writeHandler = null;
      return true;
    } else {
      return false;
    }
  }

  @Override
  protected Object adjustShutdownResult(int flags, Object resultObj) {
    // Handlers are dropped on shutdown so they are not invoked afterwards.
    this.readHandler = null;
    this.writeHandler = null;
    return super.adjustShutdownResult(flags, resultObj);
  }
}
