/*
 * Builds a shaping configuration from a <shaped> XML element, choosing a BitrateSetting or a
 * ShapedStreamConfig by which attributes are present; an absent attribute reads as -1. Subclasses
 * write their settings into a property map and create the shaped stream for a lifecycle.
 */
package prirono;

import prirono.collections.util.PropertyMap;
import prirono.util.AttributeParser;
import prirono.util.ContextException;
import prirono.util.xml.XmlNodeBase;

public abstract class ShapingConfig {
    /**
     * Writes the configuration into the given map.
     */
    public abstract void writeProperties(PropertyMap out);

    /**
     * Creates the shaped stream for the given lifecycle.
     */

    public abstract Measurable createStream(Lifecycle life);

    /*
     * Parses a <shaped> element. It either has maxbitrate together with
     * blocksize or blocktime, or it has prio, reserved and blocktime,
     * with optional max and id.
     */
    public static ShapingConfig parse(XmlNodeBase node) throws ContextException {
            final int bandw = AttributeParser.getIntAttribute(node,"maxbitrate", -1);
            final int nxt = AttributeParser.getIntAttribute(node,"blocksize", -1);
            final int dur = AttributeParser.getIntAttribute(node,"blocktime", -1);
            final int id1  = AttributeParser.getIntAttribute(node,"prio", -1);
            final int id2  = AttributeParser.getIntAttribute(node,"reserved", -1);
            if (bandw != -1 && id1 == -1 && id2 == -1) {
                int parts;
                // maxbitrate counts whole units of 8000: 20000 gives parts 2, 5000 gives parts 1,
                // and 0 gives parts 0.
                if (bandw>0 && bandw<8000) {
                    parts = 1;
                    Log.log("maxbitrate is rounded UP to 8000.", 15, "ShStrCnfg");
                } else {
                    parts = bandw/8000;
                    if ((bandw % 8000) != 0) {
                        Log.log("maxbitrate is rounded down to a multiplum of 8000.", 15, "ShStrCnfg");
                    }
                }
                // blocksize is spread over parts, rounding up: blocksize 1500 with parts 2 gives
                // ticks (1500+1)/2 = 750. The parts check keeps this from dividing by zero.
                if (nxt != -1 && dur == -1 && parts != 0) {
                    final int ticks = (nxt+(parts-1))/parts;
                    return new BitrateSetting(parts, nxt, ticks, true);
                }
                if (nxt == -1 && dur != -1) {
                    // With blocktime, the block size is blocktime times parts; for example,
                    // blocktime 10 and parts 2 give 20.
                    return new BitrateSetting(parts, dur*parts, dur, false);
                }
                // Giving both blocksize and blocktime, or neither, ends here.
                throw new ContextException(node, "Invalid <shaped> specification: "+parts+", "+nxt+", "+dur+", "+id1+", "+id2);
            } else
            if (bandw == -1 && nxt == -1 && id1 != -1 && id2 != -1 && dur != -1) {
                    // If absent, max defaults to Integer.MAX_VALUE and id defaults to null.
                    final int maxBytesPerTick = AttributeParser.getIntAttribute(node,"max", Integer.MAX_VALUE);
                    final String streamId = node.resolveEntityOrDefault("id", null);
                    return new ShapedStreamConfig(id1, id2, maxBytesPerTick, dur, streamId);
            }
            throw new ContextException(node, "Invalid <shaped> specification: "+bandw+", "+nxt+", "+dur+", "+id1+", "+id2);
    }
}
