package prirono.p.unix.cjava;

/**
 * gettid is native, so calling it before its library is loaded throws UnsatisfiedLinkError.
 */
public final class UnixMiscApi
{
  /**
   * 
   * @return  thread id
   */
  public static native long gettid();
}
