package prirono.util;

/**
 * A check that reports validity and reads unsigned bytes.
 */
public interface Probe {
    public boolean isValid();
    
    /**
     * Reads the next byte as unsigned; may fail with a ContextException.
     */
    public int readUnsignedByte() throws ContextException;
}
