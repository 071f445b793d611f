/*
 * Supplies timestamps from the time source given by the settings once that source is ready, and
 * the wall clock until then. start fetches the source and either marks ready at once or registers
 * a callback that reaches markReady through onTimeReady. The nooctotime setting skips both, so the
 * wall clock stays in use. ready is written under lock, and readers that see false pass through
 * the same lock to pick up a concurrent write.
 */
package prirono;

import prirono.util.TimeFormat;

/**
 * Encapsulate TimeSource with logging
 */
public final class LogTime implements TimeSource {
  private final String name;
  private final Waitable lock = Waitable.create(this);
  
  private boolean ready = false;
  private Encoder source = null; 
  
  public LogTime(String name) {
    this.name = name;
  }
  
  public boolean isReady() {
    return ready;
  }
  
  public long getTimestamp() {
    if (ready) {
      return source.getTimestamp();
    }
    
    // The empty synchronized block acquires the lock, so a ready flag set by markReady on another
    // thread becomes visible before the second check.
    synchronized (lock) {
    }
    
    // catch the transition from not ready to ready if there was a boolean cache race
    if (ready) {
      Log.log("Wow the LogTime lock was needed!", 20, "LogInst");
      return source.getTimestamp();
    }
    
    return SystemClock3.wallClockMillis();
  }
  
  public long now() {
    return getTimestamp();
  }
  
  private void markReady() {
    synchronized (lock) {
      this.ready = true;
    }
    
    final long now = SystemClock3.wallClockMillis();
    // Positive when the wall clock is ahead of the source.
    final long diff = now - source.getTimestamp();
    final Object string = new StringBuilder().append("Real OctoTime is ready for ").append(name).append("\nDifference is ").append(TimeFormat.formatCompact(diff)).toString();
    
    Log.log(string, 15, "LogInst");     
  }

  public void start(AbstractSettings p) {
    this.source = p.getTimeSource();

    if (null != p.getSetting("nooctotime")) {
      return;
    }

    if (source.isReady()) {
      markReady();
    } else {
      source.onReady(new LogTimeReadyCallback(this));
    }
  }
  
  static void onTimeReady(LogTime that) {
    that.markReady();
  }
  
}
