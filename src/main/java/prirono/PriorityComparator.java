package prirono;

import prirono.collections.util.Comparator;

/** Orders by ascending priority; see {@link ConfigNode#getPriority}. */
public class PriorityComparator implements Comparator {

//  Constructors:

PriorityComparator() {}

// Comparator methods:

public int compare(final Object a, final Object b) {
  final ConfigNode n1 = (ConfigNode) a, n2 = (ConfigNode) b;
  // Plain subtraction can overflow if priorities lie more than Integer.MAX_VALUE apart.
  return n1.getPriority() - n2.getPriority();
}
}
