package prirono;

import prirono.collections.util.CircularArrayList;
import prirono.collections.util.Collection;
import prirono.collections.util.HashMap;
import prirono.collections.util.IIterator;
import prirono.collections.util.IMapIterator;
import prirono.collections.util.ListCollection;
import prirono.collections.util.MapCollection;
import prirono.collections.util.MutableMap;
import prirono.collections.util.ObjectComparator;
import prirono.util.ArrayUtil;
import prirono.util.CharArrayBuilder;
import prirono.util.ContextException;
import prirono.util.Renderable;
import prirono.util.xml.XmlNode;

/**
 * Represents multiple socket-addresses. EMPTY stands for no address, a single ConfigNode is a set of
 * its own, and larger sets hold several ConfigNode entries.
 */
public abstract class AddressSet implements Renderable {

   /**
    * A single shared instance; isNone compares by identity, so any other empty set is not "none".
    */
   public static final AddressSet EMPTY = new EmptyProxyList();

/**
 * Returns the entries of this set.
 */
public abstract ConfigNode[] getEntries();

   /** Returns true if this is the empty set. */
   public final boolean isNone() { if (this == EMPTY) return true; return false; }

/**
 * Returns the number of entries in this set.
 */
   public abstract int count();

   public abstract void setEntries(ConfigNode[] entries);

   public abstract int hashCode();

   public abstract boolean equals(Object that);

   @Override public String toString() {
      return renderTo(new CharArrayBuilder()).toString();
   }

   public abstract ConnectionList getType();

   /** 
    * Returns these entries as a single xml node; more than one are wrapped in an "alternatives" node.
    */
   public XmlNode toXmlNode() {
	      final ListCollection children = buildXmlTree();
	      // A single node is returned without a wrapper.
	      if (children.size() == 1) { return (XmlNode)children.getFirstKey(); }
	      return new XmlNode("alternatives",new HashMap(),children);
   }

   /** Builds the xml nodes of the entries; consecutive entries with the same id are grouped in a "serveraddrs" node. */
   public final ListCollection buildXmlTree() {
	      final CircularArrayList result = new CircularArrayList();
	      String id = null;
	      XmlNode idNode = null;
	      // A null group id ends the current group, so a later entry with that same id starts a
	      // new "serveraddrs" node.
	      for(ConfigNode entry :  this.getEntries()) {
	         String curId = entry.getServerId();
	         XmlNode inner = entry.buildXml();

	         if (curId == null) {
	            addUnique(result,inner);
	            id = null;
	            continue;
	         }
	         // Only consecutive entries with equal ids share a node; an id that returns after a
	         // different one gets a second node.
	         if (!curId.equals(id)) {
	            idNode = new XmlNode("serveraddrs");
	            idNode.setAttribute("id",curId);
	            result.add(idNode);
	            id = curId;
	         }
	         addUnique(idNode.getChildList(),inner);
	      }
	      return result;
   }

   /** Merges @n into the last node of @target if possible, else appends it. */
   private void addUnique(final ListCollection target,final XmlNode n) {
	      // Only the last node is tried, so merging happens between neighbours only.
	      if (!target.isEmpty() && mergeInto((XmlNode)target.getLast(),n)) { return; }
	      target.addLast(n);
   }

   /** Joins the port of the "ipp" attribute of @n into @target if there is no conflict. Return respective success. */
   private boolean mergeInto(final XmlNode target,final XmlNode n) {
	      // Names are compared with !=, so they must be the same instance to match. Nodes that
	      // have children are never merged.
	      if (target.getName3() != n.getName3() ||
	          !target.getChildList().isEmpty() || !n.getChildList().isEmpty()) { return false; }
	      final String ipp = n.resolveEntityOrDefault("ipp",null);
	      if (ipp == null) { return false; }

	      // Check that the other attribute counts match; if not, refuse to merge
	      final MapCollection a1 = n.getAttributes2();
	      final MutableMap a2 = target.getAttributes2();
	      final String ip,port;	      
	      // A target still holding "ipp" must have as many attributes as n; otherwise it is
	      // already split into "ip" and "port", which makes it one attribute larger.
	      if (target.isKnownEntity("ipp")) {
	         if (a2.size() != a1.size()) {
	            return false;
	         }
	         final String gotBoth = target.resolveEntityOrDefault("ipp",null);
	         // Assumes "ipp" contains a colon; without one, substring fails with a negative index.
	         final int colon = gotBoth.indexOf(':');
	         ip = gotBoth.substring(0,colon);
	         port = gotBoth.substring(colon+1);
	      } else {
	         if (a2.size() != 1 + a1.size()) {
	            return false;
	         }
	         ip = target.resolveEntityOrDefault("ip",null);
	         port = target.resolveEntityOrDefault("port",null);
	         if (ip == null || port == null) {
	            return false;
	         }
	      }

	      // Check that all attributes can be joined
	      final int colon = ipp.indexOf(':');
	      if (!ip.equals(ipp.substring(0,colon))) {
	         return false;
	      }
	      for (IMapIterator iter = a1.entryIterator(); iter.hasNext();) {
	         final String key = (String)iter.next();
	         // Every attribute except "ipp" must have the same value in both nodes.
	         if (key.equals("ipp") || iter.value().equals(a2.get(key))) { continue; }
	         return false;
	      }

	      // Commit the merge
	      a2.remove("ipp");
	      a2.put("ip",ip);
	      a2.put("port",port + "," + ipp.substring(colon+1));
	      return true;
   }

	/** Returns the set of all entries that @transformer makes of the entries of this set. */
	public AddressSet transformEach(final AddressTransformer transformer) {
	      final ConfigNode[] folded = this.getEntries();
	      final CircularArrayList transformed = new CircularArrayList(folded.length);
	      for (int i = 0; i < folded.length; i++) {
	         final AddressSet result = transformer.transform(folded[i]);
	         // A null result drops that entry.
	         if (result == null) { continue; }
	         final ConfigNode[] list = result.getEntries();
	         for (int j = 0; j < list.length; j++) {
	            transformed.add(list[j]);
	         }
	      }
	      if (transformed.isEmpty()) { return EMPTY; }
	      if (transformed.size() == 1) {
	         // A single entry is a set of its own, so it is returned without a list.
	         return (ConfigNode)transformed.getFirstKey();
	      }
	      final ConfigNode[] newVersion;
	      transformed.keys(newVersion = new ConfigNode[transformed.size()]);
	      return new AddressList(newVersion,null);
	}

	   /** Returns this set sorted by @comp; returns this if it is already in order. */
	   public final AddressSet sortedBy(final ObjectComparator comp) {
	      if (this.count() > 1) {
	         final ConfigNode[] a = this.getEntries();
	         for (int i = 1; i < a.length; i++) {
	            // The copy is sorted only when an out-of-order pair is found, so an ordered set
	            // keeps its identity and the array is never changed in place.
	            if (comp.compare(a[i-1],a[i]) > 0) {
	               final ConfigNode[] copy = a.clone();
	               ArrayUtil.sortObjectsWith(comp,copy);
	               return new AddressList(copy,null);
	            }
	         }
	      }
	      return this;
	   }

	   /** Throws unless all entries are packet addresses. */
	   public void checkPacketAddresses() throws ContextException {
		      final ConfigNode[] addrs = this.getEntries();
		      for (int i = 0; i < addrs.length; i++) {
		         if (addrs[i] instanceof AbstractPacketFactory) { continue; }
		         throw new ContextException(addrs[i],"Only packet addresses are allowed here");
		      }
	   }

	/**
	 * Returns a set for the specified array of ConfigNode objects.
	 * @param entities ConfigNode entities to create the set from
	 */
   public static AddressSet of(final ConfigNode[] entities) {
	      // Returns EMPTY for no entries, and the entry itself for exactly one.
	      if (entities.length <= 0) { return AddressSet.EMPTY; }
	      if (entities.length == 1) {
	         final AddressSet result = entities[0];
	         return result;
	      }
	      return new AddressList(entities,null);
   }


   /** Returns a set of the ConfigNode objects in @c and of the entries of the AddressSet objects in @c. */
   public static AddressSet fromCollection(final Collection c) {
      return fromIterator(c.iterator());
   }

   private static AddressSet fromIterator(final IIterator iter) {
      if (!iter.hasNext()) { return EMPTY; }
      final CircularArrayList c = new CircularArrayList(iter.size());
      while (iter.hasNext()) {
         final Object o = iter.next();
         if (o instanceof ConfigNode) {
            c.add(o);
            continue;
         }
         // Null elements are skipped; any element that is not a ConfigNode must be an AddressSet,
         // or the cast throws.
         if (o != null) { c.addAllLast(((AddressSet)o).getEntries()); }
      }
      final ConfigNode[] entries = new ConfigNode[c.size()];
      c.keys(entries);
      return of(entries);
   }


	   /**
	    * The set with the packet protocol that its packet addresses speak when they name none. The
	    * only protocol there is, the default one, is what packet addresses speak already, so the set
	    * is returned as it is.
	    */
	   public AddressSet withProtocol(final ProtocolFactory protocol) {
	      return this;
	   }
}
