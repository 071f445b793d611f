package prirono.util;

// A set of mathematical functions for dealing with hash values.
public final class Hashes {
    // 64-bit integer mix, reduced to 32 bits.
    public static int mix64(final long keyi) {
        // Shift-and-xor mixing of all 64 input bits, so low-order output bits depend on high-order
        // input bits.
        long key = keyi;
        key = (~key) + (key << 18);
        key = key ^ (key >>> 31);
        key = key * 21;
        key = key ^ (key >>> 11);
        key = key + (key << 6);
        key = key ^ (key >>> 22);
        // Only the low 32 bits of the mixed value are kept.
        return (int) key;
    }
    
    public static int mixPair(final int a,final int b) {
        // a fills the low word and b the high word, so mixPair(1,2) differs from mixPair(2,1).
        return mix64((((long)a) & 0xFFFFFFFFL) | (((long)b) << 32L));
    }
    
    /** Combines the hash codes of two objects, null counting as 0. */
    public static int hashPair(Object a,Object b) {
        return mixPair(a==null ? 0 : a.hashCode(),b==null ? 0 : b.hashCode());
    }

    // 32-bit integer mix.
    public static int mix32(int a) {
        // Add, xor and shift steps with fixed constants, so a single input bit change spreads
        // across the word.
        a = a+0x7ed55d16 + (a<<12);
        a = a^0xc761c23c ^ (a>>>19);
        a = a+0x165667b1 + (a<<5);
        a = a+0xd3a2646c ^ (a<<9);
        a = a+0xfd7046c5 + (a<<3);
        a = a^0xb55a4f09 ^ (a>>>16);
        return a;
    }

    /** The 32-bit mix of the value; the same as mix32. */
    public static int hash(int a) {
        return mix32(a);
    }
}
