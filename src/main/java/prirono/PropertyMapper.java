package prirono;

import prirono.collections.util.MMapIterator;
import prirono.collections.util.MultiMap;

/** A node property matcher that checks each entry for whether
 *  it supports various collections of features by matching against
 *  collections of bit flags */
public final class PropertyMapper extends TransformContext {
    
    private final int requiredFlags;
    private final int anyFlags;
    private final int forbiddenFlags;
   
    /** Create a PropertyMapper for the given required, acceptable
     *  and permitted features.
     *  @param required Any match need to support these features
     *  @param acceptable Any match need to support at least one of these features
     *  @param forbidden Any match may only support features within these flags
     */
    public PropertyMapper(boolean labeled, int required, int acceptable, int forbidden) {
        super(labeled);
        this.requiredFlags = required;
        this.anyFlags = acceptable;
        this.forbiddenFlags = forbidden;
        // Required and acceptable flags must both lie within the forbidden mask, which acts as the
        // permitted set.
        int bitsSet = required | acceptable | forbidden;
        if(bitsSet != forbidden) {
            Assert.check(false, "prirono.socket3.properties.PropertyMapper.java(PropertyMapper.java:185)");
        }
    }

    /** An entry is kept if it supports all required features,
     *  at least one acceptable feature and no feature outside
     *  the forbidden mask; all other entries are removed.
     */
    @Override
    protected void filter(MultiMap defaultRules, ConfigNode node) {
        MMapIterator nip = defaultRules.mapIterator();
        while(nip.hasNext()) {
            final NodeMatcher np = (NodeMatcher) nip.next();
            int flags = np.flags;
            // An acceptable mask of 0 removes every entry, since no flag can match.
            if(((flags & this.requiredFlags) != this.requiredFlags)
                    || (flags & this.anyFlags) == 0
                    || (flags | this.forbiddenFlags) != this.forbiddenFlags) {
                nip.remove();
                continue;
            }
        }
    }
}
