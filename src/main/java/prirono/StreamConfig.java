package prirono;

import prirono.collections.util.PropertyMap;

/**
 * A shaping configuration whose limits come from a shaper per stream; its properties are its
 * parameters.
 */
public abstract class StreamConfig extends ShapingConfig {

    /**
     * Writes the parameters of this configuration into the map.
     */
    public abstract void putParams(PropertyMap result);

    @Override
    public void writeProperties(PropertyMap out) {
        putParams(out);
    }
}
