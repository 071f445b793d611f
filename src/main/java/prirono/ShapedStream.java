package prirono;

import prirono.util.DataReader;

/**
 * Shaping a stream is just a matter of delaying reads and writes if you read or
 * write too much. This is a very efficient way of doing shaping for CPU
 * purposes, but not for memory use.
 */
public final class ShapedStream extends ForwardingChannel implements Lifecycle {
  // Configuration variables
  private final BandwidthRater byteCounter; // Write monitor
  private final Measurable policy; // Shaping component

  // Local tracking variables. Assumes no multi-threading
  private long lastTimestamp;
  /**
   * Bytes transferred and not yet paid back. It decays by getMin() per time unit in updateCredit.
   */
  private int credit; // Amount used of what we may send before delaying
  private boolean inBurst; // Set when burst credit has been added
  
  private ThrottleTracker tracker = null;
  private ThrottleControl reporter = null;
  private long reportedBytes;

  // Handlers used for pending operations (notify on wake)
  private StreamLink pendingWriter; // The last seen handler to use
  /**
   * While true, reads return 0 and the writer stays unregistered from the wrapped channel.
   */
  private boolean waiting = false; // Set when waiting for new credit

  
  private final Runnable resumeTask = new FlushTask2( this ); 

  /**
   * Start this channel, dropping any burst credit.
   */
  @Override
  public void start() {
    getComponent().checkThread();
    updateCredit();
    // Removes the extra getMax() credit added by startBurst, never going below 0.
    if(inBurst) {
      credit = Math.max(0, credit - policy.getMax());
      inBurst = false;
    }
  }
  
  /**
   * Stop this component, running the resume task if needed.
   */
  @Override
  public void stopShaping() {
    getComponent().checkThread();
    if (this.waiting)
      this.resumeTask.run();
  }

  @Override
  public int readBufferLimited(DataReader alsoIn, int maxCount) {
    // The limit is never below the data already buffered in alsoIn.
    maxCount = Math.max(alsoIn.remaining(), maxCount);
    
    // Make sure we don't read on invalidated channels or read zero bytes
    if (isShutdown() || (maxCount<=0) || this.waiting)
      return 0;

    // May return 0 and schedule a resume once credit is exhausted.
    maxCount = allowedBytes( maxCount );
    int ret = this.delegate.readBufferLimited(alsoIn, maxCount);
    
    this.recordTransfer( ret );

    return ret;
  }
  
  @Override
  public int readBytes(final byte[] data, final int pos, int length) {
    // Make sure we don't read on invalidated channels or read zero bytes
    if (isShutdown() || (length<=0) || this.waiting)
      return 0;
    
    length = allowedBytes( length );
    int ret = this.delegate.readBytes(data, pos, length);

    this.recordTransfer( ret );

    return ret;
  }

  @Override
  public void addListener(StreamLink newWriter) {
    if (isShutdown())
      return;
    
    // The writer is kept so that it can be registered again when the resume task runs.
    this.pendingWriter = newWriter; // Save handles in any case

    // Register on the wrapped channel if not waiting for credit
    if (!this.waiting) {
      this.delegate.addListener(newWriter);
    }
  }
  
  @Override
  public void removeListener( StreamLink myListener ) {
    this.pendingWriter = null;
    
    if (!this.waiting) {
      this.delegate.removeListener(myListener);
    }
  }
  
  @Override
  public String toString() {
    return this.delegate+" (Shaped)";
  }

  
  ShapedStream(ConnectionContext2 wrapping, ShapingConfig shaping) {
    super(wrapping);

    policy   = shaping.createStream(this);
    byteCounter = new BandwidthRater(getComponent());

    this.lastTimestamp = wrapping.getComponent().now();
    this.credit = 0;
    
    // Register the resume task with the wrapped channel
    this.delegate.registerRunnable( wrapping.getComponent().wrapTask(this.resumeTask) );
  }
  
  

  // Handle reset of burst credit
  private void resetBurst() {
    Assert.check(inBurst, "prirono.socket3.util.shaped.ShapedStream.java(ShapedStream.java:219)");
    inBurst = false;
    credit = 0;
  } 


  // Called when starting to burst
  private void startBurst() {
    if(inBurst)
      Assert.check(false, "prirono.socket3.util.shaped.ShapedStream.java(ShapedStream.java:227)");

    inBurst = true;
    credit += policy.getMax();
  }

  // Called to update the data allowed to write. This is called frequently so it better be fast
  private void updateCredit() {
    // Compute passed time
    long stamp = getComponent().now();
    if (stamp!=this.lastTimestamp) {
      if (this.inBurst) {
        // Credit decays linearly by getMin() per elapsed unit. A gap longer than getCount() clears
        // it completely. For example, with getMin() 10 and 5 elapsed units, credit drops by 50.
        if (stamp<=this.lastTimestamp+policy.getCount()) {
          int passed = (int)(stamp - this.lastTimestamp);
          credit -= policy.getMin()*passed;
          // Once burst credit is spent, the burst ends and credit restarts at 0.
          if (credit<0) resetBurst();
        } else { 
          resetBurst();
        }
      } else if (this.credit!=0) {
        if (stamp<=this.lastTimestamp+policy.getCount()) {
          int passed = (int)(stamp - this.lastTimestamp);
          credit -= policy.getMin()*passed;
          if (credit<0) credit = 0;
        } else { 
          this.credit = 0;
        }
      }
      
      this.lastTimestamp = stamp;
    }
  }

  // Called to get request on input data. Some data is supposed to be read, but it might
  // be held off if we have no credit left.
  private int allowedBytes(int wanted) {
    // See how much we may write in total
    updateCredit();
    // The allowance is the burst or non-burst ceiling from the policy, minus the credit already
    // used.
    int limit = policy.getValue( this.inBurst ) - credit;
    if (limit>0) {
      return Math.min(wanted, limit);
    } else {
      scheduleResume();
      return 0;
    }
  }

  
  private void recordTransfer( int bytesRead ) {
      
    if (bytesRead!=0) {
      if (this.tracker!=null) {
        this.reportedBytes += bytesRead;
        this.reporter.setTotal( this.reportedBytes );
      }

      // Data was actually transfered, so do the bookkeeping
      credit += bytesRead;
      // A burst starts only when credit exactly hits the ceiling.
      if (credit==policy.getValue(inBurst) && !inBurst) {
        startBurst();
      }

      // Short term bandwidth monitoring
      byteCounter.recordBytes( bytesRead );
    }
  }
  
  /**
   * Called when the credit is used up. Unregisters the pending writer from the
   * wrapped channel and schedules the resume task.
   */
  private void scheduleResume() {
    if (this.waiting)
      return; // Already done the work
    
    this.waiting = true;
    
    // Deregister the real one
    if (this.pendingWriter!=null)
      this.delegate.removeListener(this.pendingWriter);
    
    // The delay is the time for the credit to drain at getMin() per unit, minus 200.
    int delay = credit/policy.getMin()-200;

    getComponent().schedule( delay, this.resumeTask );
  }


  /**
   * The resume task: credit may be there again, so the pending writer is registered on the
   * wrapped channel once more.
   */
  static void resumeFor(ShapedStream stream) {
    if (!stream.waiting)
      return;
    stream.waiting = false;
    stream.updateCredit();
    if (stream.pendingWriter != null)
      stream.delegate.addListener(stream.pendingWriter);
  }
}
