package prirono;

/**
 * CMAC-style message authentication code over a block cipher.
 */
public final class CmacMac extends ReusableHasher2
{
    // [0..n-1]: working block, [n..2n-1]: initial state,
    // [2n..3n-1]: first subkey, [3n..4n-1]: second subkey.
    private final byte[] buffer2;
    private int bufferPos;
    private final ByteChannel cipher;
    private final byte paddingByte;

    public CmacMac(ByteChannel cipher, byte paddingByte){
        // The block size comes from the cipher, and doubleBlock accepts only 8, 12, 16, 20, 24, 28
        // or 32 bytes.
        super(cipher.available(), cipher.available());
        this.cipher = cipher;
        this.paddingByte = paddingByte;
        this.buffer2 = new byte[4*bufferSize];
        
        // A padding byte of -1 means none is used; otherwise the initial state is the encryption
        // of a block ending in that byte.
        if (paddingByte != -1) {
            this.buffer2[2*bufferSize-1] = paddingByte;
            cipher.write(this.buffer2, bufferSize);
        }
        // This encrypts the region starting at the first subkey slot; when it is all zeros this
        // gives the base value for the subkeys.
        cipher.write(this.buffer2, 2*bufferSize);

        // Double the encrypted block to get the first subkey, and again to get the second.
        doubleBlock(this.buffer2, 2*bufferSize, bufferSize);
        System.arraycopy(this.buffer2, 2*bufferSize, this.buffer2, 3*bufferSize, bufferSize);
        doubleBlock(this.buffer2, 3*bufferSize, bufferSize);

        this.resetBuffer();
    }
    
    public static void computeFinalBlock(byte[] buffer, int start, ByteChannel cipher, byte paddingByte) {
        final int size = cipher.available();
        for (int i = 0; i < size; i++) {
            buffer[start + i] = 0;
        }
        cipher.write(buffer, start);
        doubleBlock(buffer, start, size);
        if (paddingByte != -1) {
            buffer[start + size - 1] ^= paddingByte;
        } else {
            // Do one more doubleBlock.
            doubleBlock(buffer, start, size);
            buffer[start] ^= (byte)0x80;
        }
        cipher.write(buffer, start);
    }

    /**
     * Multiplies the block by x in the Galois field of the block size.
     */
    private static void doubleBlock(final byte[] buf, int start, int bytes) {
        int carry = 0;
        for (int i = start + bytes - 1; i >= start; --i) {
            int tmp = 0xff & (int) buf[i];
            buf[i] =(byte)((tmp << 1) | carry);
            carry = tmp >>> 7;
        }
        // Negating the carry turns 0 or 1 into a mask of all zero bits or all one bits, so the
        // reduction constant is applied without a branch.
        carry = -carry;
        switch (bytes) {
        case 32: // 256 bit
            buf[start + bytes - 1] ^= 0x00000025 & carry;
            buf[start + bytes - 2] ^= 0x00000004 & carry;
            break;
        case 28: // 224 bit
            buf[start + bytes - 1] ^= 0x00000009 & carry;
            buf[start + bytes - 2] ^= 0x00000003 & carry;
            break;
        case 24: // 192 bit
        case 16: // 128 bit
            buf[start + bytes - 1] ^= 0x00000087 & carry;
            break;
        case 20: // 160 bit
            buf[start + bytes - 1] ^= 0x0000002d & carry;
            break;
        case 12: // 96 bit
            buf[start + bytes - 1] ^= 0x00000041 & carry;
            buf[start + bytes - 2] ^= 0x00000006 & carry;
            break;
        case 8: // 64 bit
            buf[start + bytes - 1] ^= 0x0000001B & carry;
            break;
        default:
            // The message reports the array length, which can be larger than the block size that
            // was rejected.
            throw new RuntimeException("Unexpected block size " + buf.length);
        }
    }


    private void resetBuffer() {
        System.arraycopy(this.buffer2, bufferSize, this.buffer2, 0, bufferSize); // Move initial state to first block.
        this.bufferPos = 0;
    }

    @Override
    public void reset() {
        // State is restored only after input has been added; an untouched buffer still holds the
        // initial state.
        if (this.bufferPos != 0) this.resetBuffer();
    }

    @Override
    public int writeBytesRange(byte[] inp, int offs, int len) {
        if(len <= 0) {
            return 0;
        }
        int did = len;
        for(;;) {
            // Flush the buffer
            if(this.bufferPos == bufferSize) {
                cipher.write(this.buffer2, 0);
                this.bufferPos = 0;
            }
            int copyLen = Math.min(len, bufferSize-this.bufferPos);
            prirono.util.ByteUtils.xorInto(inp, offs, this.buffer2, this.bufferPos, copyLen);
            this.bufferPos += copyLen;
            if(copyLen == len) {
                break;
            }
            len -= copyLen;
            offs += copyLen;
        }
        return did;
    }


    /** 
     * Writes the MAC into mac at the given offset and resets the state. */
    @Override
    public int readInto(byte[] mac, int outlen) {
        // With padding in use and no data, the first subkey with the padding byte XORed in is used
        // as the final block.
        if(this.bufferPos == 0 && this.paddingByte != -1) {
            System.arraycopy(this.buffer2, 2*bufferSize, this.buffer2, 0, bufferSize);
            this.buffer2[bufferSize-1] ^= this.paddingByte;
        } else if (this.bufferPos == bufferSize) { // Full final block: XOR with the first subkey.
            prirono.util.ByteUtils.xorInto(this.buffer2, 2*bufferSize, this.buffer2, 0, bufferSize);
        } else {
            this.buffer2[this.bufferPos] ^= (byte)0x80; // Partial final block: pad it...
            prirono.util.ByteUtils.xorInto(this.buffer2, 3*bufferSize, this.buffer2, 0, bufferSize); // ...and XOR with the second subkey.
        }
        cipher.write(this.buffer2, 0);

        // outlen is used as the offset into mac; exactly bufferSize bytes are always written.
        System.arraycopy(this.buffer2, 0, mac, outlen, bufferSize);
        this.resetBuffer();
        return bufferSize;
    }
}
