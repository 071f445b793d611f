/*
 * Time request over UDP. The SocketCallback created from the address connects; the socket it
 * obtains is then bound to this object, and KeepAliveSender starts polling. Each reply holds a
 * magic int, an int token that gives a pool index once the per-instance nonce is removed, and two
 * longs. A valid reply completes the measurement with the pooled value, both longs and the
 * datagram's sequence number. The poll is cancelled on stop.
 */
package prirono;

import prirono.syncexec2.ShutdownTarget;
import prirono.syncexec2.Signal;
import prirono.util.ByteUtils;
import prirono.util.EndOfBufferException;
import prirono.util.LongList;
import prirono.util.OctoBuffer;

public final class UdpSocket extends TimedRequest implements Binder {

  private SocksChannelBase child;

  /**
   * Random for each instance and mixed into every reply's token.
   */
  private final int nonce = ByteUtils.random.nextInt();
  
  /**
   * Values indexed by the reply token and passed to complete.
   */
  private final LongList pool = new LongList(5);

  private final SocketCallback request;

  private final AbstractMessage address;

  UdpSocket(TimeGetterComponent tgc, AbstractMessage sa,
      ConnectOptions config) {
    super(tgc, sa, config);
    request = sa.createAction(component.getSocketSystem(), config);
    attach(request);
    address = sa;
  }
  
  private final Runnable pollTask = new KeepAliveSender(this);
  
  @Override
  protected final void openConnection() {  
    // The connect check runs as a runnable of the request, not in this method.
    request.addRunnable(new UdpConnectCheckTask(this));
  }
  
  private void onConnected() {
    child = request.getSocket();
    attach(child);
    child.setBinder(this);
    // Runs the poll once, right after binding.
    pollTask.run();
  }

  public void onResult(ReceivedDatagram datagram) {
    // The datagram's sequence number serves as the receive time.
    final long recvTime = datagram.getSequenceNumber();
    final OctoBuffer input = datagram.getBuffer();
    try {
      final int frameMagic = input.readInt2();
      if (frameMagic != -1056149483) {
        Log.log("Discarding UDP with wrong magic", 15, "TimeGetter");
        return;
      }

      // The token is unmasked with a fixed XOR and the nonce is subtracted, with int wraparound.
      // The result must be a valid pool index.
      int xfer = (input.readInt2() ^ 0xc70c10c) - nonce;
      if (xfer < 0 ||
        xfer >= pool.count()) {
        Log.log("Discarding UDP with wrong nonce", 15, "TimeGetter");
        return;
      }

      // Server time and sent time follow the token as two longs.
      long serverTime = input.readLong2();
      long sentTime = input.readLong2();
      complete(pool.get(xfer), serverTime, sentTime, recvTime);
    } catch (EndOfBufferException e) {
      Log.log("Discarding too short UDP", 15, "TimeGetter");
    }
  }

  @Override
  protected void onStop() {
    // The poll task is cancelled before the base class stops.
    component.cancel(pollTask);
    super.onStop();
  }


/**
 * The package-level static methods below expose private state to other classes in the package.
 */
static AbstractMessage getAddress(UdpSocket arg0)
{
return arg0.address;
}

static SocksChannelBase getSocket(UdpSocket arg0)
{
return arg0.child;
}


static int getNonce(UdpSocket arg0)
{
return arg0.nonce;
}

static LongList getPool(UdpSocket arg0)
{
return arg0.pool;
}


static void scheduleAt(UdpSocket arg0, long arg1, Runnable arg2)
{
arg0.component.scheduleAt(arg1, 0, arg2);
}


static SocketCallback getRequest(UdpSocket arg0)
{
return arg0.request;
}

/**
 * Returns a fresh signal from newSignal, not a stored one.
 */
static Signal getPoller(UdpSocket arg0)
{
return arg0.newSignal();
}


static void runConnect(UdpSocket arg0)
{
arg0.onConnected();
}


static boolean tryAttachNamed(UdpSocket arg0, ShutdownTarget arg1, String arg2)
{
return arg0.shutdownWithStatusOf(arg1, arg2);
}

/**
 * Closes the socket the connect gave, once the time request no longer wants it.
 */
static void hangUp(UdpSocket arg0)
{
final SocksChannelBase socket = arg0.request.getSocket();
if (socket != null) socket.close();
}
}
