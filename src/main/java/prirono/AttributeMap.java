/*
 * Holds attribute values keyed by compound name in a hash map created with size 64. It also keeps
 * the read handler, write handler and extra attributes given at construction.
 */
package prirono;

import prirono.collections.util.HashMap;

public final class AttributeMap implements AttributeSource, SocketFactory {
   public AttributeMap(StringAccumulator source, StringAccumulator sink, Object[] extraAttributes) {
      this.attributes = new HashMap(64);
      this.readHandler = source;
      this.writeHandler = sink;
      this.extras = extraAttributes;
   }

   /**
    * No handlers and no extras.
    */
   public AttributeMap() {
      this(null, null, null);
   }

   /**
    * The hash map's put decides what happens to an earlier value for the same name.
    */
   public void handle(CompoundName name, TimedValue value) {
      this.attributes.put(name, value);
   }

   private final HashMap attributes;
   private StringAccumulator readHandler;
   private StringAccumulator writeHandler;
   private Object[] extras;
}
