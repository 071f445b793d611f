/*
 * Connection list with exactly one entry: every index returns the same config node and describes
 * it by its id or default, without checking the index.
 */
package prirono;

public class SingleItemSource extends ConnectionList {
    SingleItemSource(ConfigNode node) {
    	super();
    this.node = node;
    }
    final ConfigNode node;
    @Override
    public int size() {return 1;}
    @Override
    public String describe(int anyIndex) {return node.getIdOrDefault();}
    @Override
    public AddressSet get(int anyIndex) {return node;}
}
