/*
 * Declares the Prirono-prefixed header names as constants that classes can refer to, or inherit by
 * implementing the interface. Interface fields are static and final, so each HeaderName.intern
 * call runs once, in declaration order, when the interface is initialized.
 */
package prirono;

/**
 * The HTTP headers used by Prirono clients.
 *
 */
public interface PrironoHeaders {
    
    public static final HeaderName typeHeader =
        HeaderName.intern("Prirono-Type");

    public static final HeaderName clientHeader =
        HeaderName.intern("Prirono-Client");

    public static final HeaderName variantHeader =
        HeaderName.intern("Prirono-Variant");

    public static final HeaderName programTypeHeader =
        HeaderName.intern("Prirono-ProgramType");

    public static final HeaderName platformHeader =
        HeaderName.intern("Prirono-Platform");

    public static final HeaderName update2Header =
        HeaderName.intern("Prirono-Update2");

    public static final HeaderName hashHeader =
        HeaderName.intern("Prirono-Hash");

    public static final HeaderName senderHeader =
        HeaderName.intern("Prirono-Sender");

    public static final HeaderName versionHeader =
        HeaderName.intern("Prirono-Version");

    public static final HeaderName suaVersionHeader =
        HeaderName.intern("Prirono-SuaVersion");

    public static final HeaderName serverNumberHeader =
        HeaderName.intern("Prirono-ServerNumber");

    public static final HeaderName sequenceHeader =
        HeaderName.intern("Prirono-Sequence");

    public static final HeaderName trackerHeader =
        HeaderName.intern("Prirono-Tracker");

    public static final HeaderName platformDataHeader =
        HeaderName.intern("Prirono-PlatformData");

    /**
     * LMask, LMaskVersion and LMaskKey are declared together; reordering the fields changes only
     * the order of the intern calls.
     */
    public static final HeaderName lMaskHeader =
        HeaderName.intern("Prirono-LMask");

    public static final HeaderName lMaskVersionHeader =
        HeaderName.intern("Prirono-LMaskVersion");

    public static final HeaderName lMaskKeyHeader =
        HeaderName.intern("Prirono-LMaskKey");

    public static final HeaderName receiverHeader =
        HeaderName.intern("Prirono-Receiver");

    public static final HeaderName lLevelHeader =
        HeaderName.intern("Prirono-LLevel");

}
