/*
 * A checked exception for a message length that the owning PacketDelimiter cannot express; it
 * keeps the length and logs itself as soon as it is built.
 */
package prirono;

public final class OverlongPackageException extends Exception
{
    public final int length;
    final PacketDelimiter owner;

    public OverlongPackageException(PacketDelimiter p_owner, String p_reason, int p_length)
    {
        super(p_reason+" cannot express messages of length "+p_length);
        owner= p_owner;
        length= p_length;
        Log.log(this, "Overlong package met", 5, "socksys");
    }
}
