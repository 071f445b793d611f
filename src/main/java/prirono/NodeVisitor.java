package prirono;

/**
 * Applied to each node by ConfigNode.transformEach.
 */
public interface NodeVisitor {

  /**
   * Returns the replacement for the given node. Returning null replaces it with an empty set.
   */
  AddressSet visit(ConfigNode f);

}
