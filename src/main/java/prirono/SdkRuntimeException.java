/*
 * Unchecked exception that carries only a reason message.
 */
package prirono;

public final class SdkRuntimeException extends RuntimeException {
   public SdkRuntimeException(String reason) {
      super(reason);
   }
}
