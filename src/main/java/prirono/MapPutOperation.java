package prirono;

import prirono.collections.util.WritableMap;

/**
 * Transform that stores a value under a key in the target map,
 * or removes the key when the value is null.
 */
public final class MapPutOperation extends TransformContext {

    final private Object key, value;

    public MapPutOperation(Object value, NodeMatcher on) {
        super(false);
        // A mismatching value is only logged; it is still stored.
        if (value != null && !on.isValidValue(value)) {
            Log.log(on+" cannot be "+value, 5, "socksys");
        }
        this.key = on;
        this.value = value;
    }

    protected void applyTo(WritableMap target, ConfigNode base) {
        if (value == null) {
            // A null value removes the key.
            target.remove(this.key);
        } else {
            target.put(this.key, value);
        }
    }
}
