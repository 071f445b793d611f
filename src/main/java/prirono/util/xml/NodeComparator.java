/*
 * Orders XML nodes by name, then text, then counts of attributes and children, then the attribute
 * maps and lastly the child lists.
 */
package prirono.util.xml;

import prirono.Assert;
import prirono.collections.util.CollectionComparator;
import prirono.collections.util.Comparator;
import prirono.collections.util.Comparators;
import prirono.collections.util.MapComparator;

public class NodeComparator implements Comparator {

	private final Comparator attributeOrder = new MapComparator(
			Comparators.STRING_ORDER, Comparators.STRING_ORDER);

	/**
	 * Passing this comparator makes the child comparison recurse through every subtree.
	 */
	private final Comparator childOrder = new CollectionComparator(this);

	NodeComparator() {
	}

	public int compare(Object o1, Object o2) {
		// Null sorts before any node.
		if (o1 == o2)
			return 0;
		else if (o1 == null)
			return -1;
		else if (o2 == null)
			return 1;

		XmlNodeBase n1 = (XmlNodeBase) o1;
		XmlNodeBase n2 = (XmlNodeBase) o2;

		// Names are compared by reference first; equal strings behind different references fail
		// the check.
		if (n1.getName3() != n2.getName3()) {
			int res = Comparators.STRING_ORDER.compare(n1.getName3(), n2.getName3());
			if (res != 0)
				return res;
			else
				Assert.check(false, "XmlNode names not properly interned!");
		}

		if (n1.getText() != n2.getText()) {
			int res = Comparators.STRING_ORDER.compare(n1.getText(), n2.getText());
			if (res != 0)
				return res;
		}

		// Counts come before contents, so 2 attributes against 3 gives -1 whatever their values.
		int d = n1.getAttributes().size() - n2.getAttributes().size();
		if (d != 0)
			return d;

		d = n1.childCount() - n2.childCount();
		if (d != 0)
			return d;

		int res = attributeOrder.compare(n1.getAttributes(), n2.getAttributes());
		if (res != 0)
			return res;

		return childOrder.compare(n1.getChildren(), n2.getChildren());
	}
}
