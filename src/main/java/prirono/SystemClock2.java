/*
 * Time source backed by wall-clock milliseconds. now and getTimestamp return the same value, and
 * isReady always reports false.
 */
package prirono;

public class SystemClock2 implements TimeSource {

  SystemClock2() {
  }

  public long getTimestamp() {
    return System.currentTimeMillis();
  }

  public long now() {
    return getTimestamp();
  }

  public boolean isReady() {
    return false;
  }

}
