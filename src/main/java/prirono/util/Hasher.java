/*
 * Folds chars, ints and byte data into three 32-bit words a, b and c, and mixes them each time the
 * six 16-bit slots of a block are filled. tail counts the slots used in the current block and
 * stays from 0 to 5 between calls. getHash runs a final mix over a partly filled block and returns
 * c, so after reset the same sequence of input always gives the same hash.
 */
package prirono.util;

/**
 * Incremental 32-bit hash built on lookup3-style mixing.
 */
public final class Hasher implements Marker {

    private int a;
    private int b;
    private int c;
    private int tail;

    /**
     * All three words start from the same seed-derived value, and the block starts empty.
     */
    public void init(int seed) {
        a = b = c = 0x9e3779b9 + seed;
        tail = 0;
    }

    public void reset() {
        init(0x12345678);
    }
    
    public Hasher() {
        reset();
    }

    /**
     * Stirs the three words together and marks the block empty, so the next input starts a new
     * block.
     */
    private void mix() {
        a -= c;
        a ^= (c << 4) | (c >>> 28);
        c += b;

        b -= a;
        b ^= (a << 6) | (a >>> 26);
        a += c;

        c -= b;
        c ^= (b << 8) | (b >>> 24);
        b += a;

        a -= c;
        a ^= (c << 16) | (c >>> 16);
        c += b;

        b -= a;
        b ^= (a << 19) | (a >>> 13);
        a += c;

        c -= b;
        c ^= (b << 4) | (b >>> 28);
        b += a;
        
        tail = 0;
    }

    /** Adds a char to the hash. */
    public void addChar(char p) {
        tail++;
        switch (tail) {
        case 1 :
            a += (p<<16);
            break;
        case 2 :
            a += p;
            break;
        case 3 :
            b += (p<<16);
            break;
        case 4 :
            b += p;
            break;
        case 5 :
            c += (p<<16);
            break;
        case 6 :
            c += p;
            mix();
            break;
        }
    }
    
    /** Adds an integer to the hash. */
    public void addInt(int p) {
        // An int takes two slots and lands on an even slot. From tail 1 it goes to slot 4, into b.
        // From tail 5 the block is mixed first, the int is xored into a, and tail ends at 2.
        int x = tail & 1;
        tail += x+2;
        switch (tail) {
        case 2: a += p; break;
        case 4: b += p; break;
        case 6: c += p; mix(); break;
        case 8: mix(); a ^= p; tail = 2; break;
        }
    }
    
    public void addBytes(byte[] b) {
        addData(new OctoBuffer(b));
    }

    /** Adds the remaining data of the reader, preceded by its length. */
    public void addData(DataReader p) {
        try {
            // The length is hashed first. Ints are then added until a block boundary, so the loop
            // below can fill a, b and c directly.
            int rem = p.digestLength();
            addInt(rem);
            while (tail != 0 && rem >= 4) {
                addInt(p.readInt());
                rem -= 4;
            }
            // Process data in 12 byte blocks:
            while (rem >= 12) {
                a += p.readInt();
                b += p.readInt();
                c += p.readInt();
                rem -= 12;
                mix();
            }
            // Then remaining ints, short and byte:
            while (rem >= 4) {
                addInt(p.readInt());
                rem -= 4;
            }
            if (rem >= 2) addChar((char)p.readShort());
            if ((rem & 1) != 0) addChar((char)p.readByte());
        }
        catch (EndOfBufferException crashKrash) {
            throw new RuntimeException(crashKrash);
        }
    }

    /** Final mixing of the state */
    private void finalMix()
    {
        c ^= b;
        c -= (b << 14) | (b >>> 18);

        a ^= c;
        a -= (c << 11) | (c >>> 21);

        b ^= a;
        b -= (a << 25) | (a >>> 7);

        c ^= b;
        c -= (b << 16) | (b >>> 16);

        a ^= c;
        a -= (c << 4) | (b >>> 28);

        b ^= a;
        b -= (a << 14) | (a >>> 18);

        c ^= b;
        c -= (b << 24) | (b >>> 8);
        
        tail = 0;
    }

    /** Returns the hash of everything added so far. */
    public int getHash() {
        // finalMix clears tail, so calling getHash again with no new input returns the same value.
        if (tail != 0) finalMix();
        return c;
    }
}
