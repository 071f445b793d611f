package prirono;

/**
 * Callback that receives an Integer value.
 */

public interface IntCallback {
    /**
     * The value is boxed and so may be null.
     */
    public void onValue(Integer ival);
}
