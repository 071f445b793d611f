/*
 * An unchecked exception that may carry a reason message.
 */
package prirono;

public final class OctoRuntimeException extends RuntimeException
{
    public OctoRuntimeException()
    {
        
    }
    public OctoRuntimeException(String p_reason)
    {
        super(p_reason);
    }
}
