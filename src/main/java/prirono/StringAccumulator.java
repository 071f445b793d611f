package prirono;

/**
 * The receiving end for the text of attribute values read from or written to an AttributeMap.
 */
public class StringAccumulator {
}
