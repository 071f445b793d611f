/*
 * Carries one packet socket over several RouteAttempt streams, each wrapped in a SplitPipe.
 * startFirstStream opens the first pipe; startBalancing then starts the SplitBalancer. On a
 * responder, it first binds a dynamic prefix port on every stream and sends the port and a random
 * cookie down the first pipe. Incoming blocks are kept by sequence number within 1000 of
 * nextReadSeq, and written bytes flush the pipe with the lowest lastActive. Direct packet calls
 * throw.
 */
package prirono;

import prirono.collections.util.CircularArrayList;
import prirono.syncexec2.CompletionResult;
import prirono.syncexec2.Signal;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

public final class SplitSocket extends AbstractPacketSocket implements ErrorSink {
  /**
   * The two markers differ only in their seventh byte.
   */
  static final byte[] markerBytesA={(byte)73+10,(byte)112,(byte)108,(byte)105,(byte)116,(byte)51,(byte)63,(byte)13,(byte)10};
  static final byte[] markerBytesB={(byte)73+10,(byte)112,(byte)108,(byte)105,(byte)116,(byte)51,(byte)33,(byte)13,(byte)10};
  /** The greeting that starts every connection joining a split socket. */
  static final byte[] GREETING=markerBytesB;
  PendingWrites pending=null;
  final RouteAttempt[] streams;
  final SplitBalancer balancer;
  boolean started=false;
  private final boolean isInitiator;
  SplitPipe[] subSockets;
  private RouteAttempt lastStream;
  int sendSeq;
  private int ackedUpTo;
  private boolean closing;
  private boolean flushed;
  private byte[] pendingBlock;
  private final CircularArrayList blockBuffer;
  private int nextReadSeq;
  /** The statistics scope of the socket, when it keeps statistics; its connections report there. */
  PipeWrapper wrapper;

  /**
   * Declared to return a RuntimeException but always throws, so code after a call never runs.
   */
  static RuntimeException unsupported() {
    throw new UnsupportedCaseException();
  }

  final boolean isServerSide() {
    return isInitiator;
  }

  final boolean isResponder() {
    return !isInitiator;
  }

  SplitSocket(SyncTSComponent owner,AbstractPacketFactory readWorker,AbstractPacketFactory writeWorker,RouteAttempt[] streams2,boolean server) {
    super(owner,readWorker,writeWorker);
    streams=streams2;
    // isServerSide is true, and isResponder false, exactly when the write worker is a SplitStream.
    isInitiator=writeWorker instanceof SplitStream;
    sendSeq=2147479552;
    ackedUpTo=99;
    flushed=false;
    blockBuffer=new CircularArrayList(10);
    nextReadSeq=2147479552;
    // A server socket must be a responder and has no balancer; otherwise a balancer is created as
    // a child.
    if(server) {
      if(!isResponder()) {
        Assert.check(false,"prirono.socket3.stream.split.SplitSocket.java(SplitSocket.java:117)");
      }
      balancer=null;
    }else {
      balancer=new SplitBalancer(this);
      addChild(balancer);
    }
  }

  void startFirstStream(OctoBuffer rest,RouteAttempt stream,ConnectionContext2 streamStream) {
    lastStream=stream;
    final SplitPipe sub=new SplitPipe(this,stream,0,rest,streamStream);
    subSockets=new SplitPipe[]{sub};
    sub.start();
  }

  void startBalancing() {
    // Does nothing without a balancer, once closed, or with no pipes.
    if(balancer == null || isClosed()) {
      return;
    }
    if(subSockets.length == 0) {
      return;
    }
    if(started) {
      Assert.check(false,"prirono.socket3.stream.split.SplitSocket.java(SplitSocket.java:167)");
    }
    if(isResponder()) {
      balancer.passive=true;
      byte[] cookie=new byte[6];
      CryptoFactory.getInstance().getRandom().nextBytes(cookie);
      int attempt=1;
      // Bind a listening prefix on every stream; retry up to five times with a new dynamic port
      bind:
      while(true) {
        // One array is shared by every bind. The first bind replaces 99999 with the allocated
        // port, and later streams request that same number, so all streams listen on one port.
        // Each retry starts again from 99999.
        final int[] port={99999};

        final Acceptor[] acc=new Acceptor[streams.length];
        final SocketSystem s=component.getSocketSystem();
        for(int i=0;;i++) {
          if(i >= streams.length) {
            subSockets[0].writeBytes(port[0],cookie);
            addChildren(acc);
            break bind;
          }
          final RouteAttempt stream=streams[i];
          acc[i]=new Acceptor(s,stream.route.mapper);
          PrefixDispatcher.bind(s,stream.route.mapper,port,acc[i]);
          // A closed acceptor marks a failed bind, and the acceptors bound in this round are
          // closed. On giving up, the balancer is never started and started stays false.
          if(acc[i].isClosed()) {
            for(int j=0;j < i;j++) {acc[j].close();}
            if(attempt == 5) {
              Log.log("Give up starting balancer for " + this,10,"split3");
              return;
            }else {
              attempt++;
            }
            continue bind;
          }
          if(port[0] == 99999) {
            Assert.check(false, "Prefixstream listen should have completed immediately");
          }
          acc[i].setListener(balancer.createNonceHandler(cookie,stream));
        }
      }
    }
    started=true;
    balancer.start();
  }

  void updateAckedUpTo(int seq,SplitPipe sink) {
    if(ackedUpTo <= 0) {
      unsupported();
    }
    // Keeps the highest count relative to sendSeq and never lowers it. With sendSeq 2147479552 and
    // seq 2147479700 the candidate is 149, so 99 becomes 149.
    ackedUpTo=Math.max(ackedUpTo,seq - sendSeq + 1);
  }

  private boolean hasPendingBlock() {
    if(pendingBlock == null && (blockBuffer.isEmpty() || blockBuffer.getFirstKey() == null)) {
      return false;
    }
    return true;
  }

  int getReceiveLimit() {
    return nextReadSeq + 1000;
  }

  void onBlock(int seq,DataReader data) {
    // idx is the distance past the next expected block. Blocks behind it or more than 1000 ahead
    // are dropped, matching getReceiveLimit, and a filled slot keeps its first copy. Being a
    // difference, idx stays right when seq wraps past Integer.MAX_VALUE, which 2147479552 reaches
    // after 4096 blocks.
    int idx=seq - nextReadSeq;
    if(closing || idx < 0) {

      return;
    }
    if(idx > 1000) {
      Log.log("Ignoring incoming block in the far future: " + seq + " where we expect " + nextReadSeq,10,"split3");
      return;
    }
    blockBuffer.ensureCapacity(idx + 1,1000);
    if(blockBuffer.get(idx) != null) {
      return;
    }
    byte[] ba=data.readRest();
    blockBuffer.set(idx,ba);
    if(pendingBlock == null && idx == 0) {
      unsupported();
    }
  }

  void selectSubSocket(int bytesWritten,SplitPipe defaultSocket) {
    if(bytesWritten == 0) {
      return;
    }
    // Each pipe takes bytesWritten through bufferRef, and the default pipe's lastActive is lowered
    // by 500 before comparing. With 1600 against 1200, the default wins at 1100; ties keep the
    // earlier pipe.
    long lowestLoad=Long.MAX_VALUE;
    final SplitPipe[] toConsider=subSockets;
    SplitPipe target=null;
    for(int i=0;i < toConsider.length;i++) {
      toConsider[i].bufferRef(bytesWritten);
      final long load=toConsider[i].lastActive;
      final long weighted=toConsider[i] == defaultSocket?load - 500:load;
      if(weighted < lowestLoad) {
        lowestLoad=weighted;
        target=toConsider[i];
      }
    }
    if(target != null) {
      target.flushIfNeeded(false);
    }
  }

  public Object invokeStream(int i,Object o) {
    if(i == 15) {
      return balancer == null?true:false;
    }else {
      Log.log("Ignore invoke(" + i + ") for " + this,15,"split3");
      return null;
    }
  }

  void flushPending() {
    if(isClosed()) {
      return;
    }
    // Without pending data, or while closing, the socket completes. Otherwise it marks itself
    // flushed and stops a started balancer.
    if(!hasPendingBlock() || closing) {
      complete(40103);
    }else {
      flushed=true;
      setStatusCode(10002);
      if(started) {
        balancer.stop();
      }
    }
  }

  @Override
  public void stopWith(Signal s) {
    if(started) {
      balancer.stop();
    }
    // The signal must be a CompletionResult or the cast throws.
    finish((CompletionResult)s);
  }

  @Override
  protected void onClose() {
    final SplitPipe[] pipes=subSockets;
    for(int i=0;i < pipes.length;i++) {
      pipes[i].pipe.close();
    }
    super.onClose();
  }

  public String toString() {
    return isServerSide()?(localFactory + " Socket"):("SplitSocket " + localFactory + " --> " + lastStream);
  }

  public void handleError(String s) {
    unsupported();
  }

  public boolean send(DataReader data,boolean b,OctoBuffer buf) {
    unsupported();
    return false;
  }

  public boolean canSend() {
    unsupported();
    return false;
  }

  public int getSendQueueSize() {
    unsupported();
    return 0;
  }

  public int getReceiveQueueSize() {
    unsupported();
    return 0;
  }

  public int getBufferSize() {
    unsupported();
    return 0;
  }
}
