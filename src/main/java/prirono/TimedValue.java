/*
 * Base for a value that carries a timestamp fixed at construction; subclasses give the text form.
 */
package prirono;

public abstract class TimedValue
{
    public final long timestamp;

    public TimedValue(long p_timestamp)
    {
	timestamp= p_timestamp;
    }

    @Override
    public abstract java.lang.String toString();
}
