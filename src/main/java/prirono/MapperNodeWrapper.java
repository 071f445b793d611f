/*
 * Wraps ComponentMapper nodes in a StreamPacket and passes every other ConfigNode through
 * unchanged.
 */
package prirono;

public class MapperNodeWrapper implements NodeWrapper {
    MapperNodeWrapper() {
        super();
    }
    public AddressSet wrap(ConfigNode fact) {
        if(fact instanceof ComponentMapper) {
            return(new StreamPacket((ComponentMapper) fact));
        }
        else {
            return(fact);
        }
    }
}
