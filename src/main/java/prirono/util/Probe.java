package prirono.util;

/**
 * A check that reports validity and a size.
 */
public interface Probe {
    public boolean isValid();
    
    /**
     * Size may fail with a ContextException.
     */
    public int size() throws ContextException;
}
