/*
 * Encrypts 16-byte blocks in place with a fixed ten-round, table-driven cipher. The constructor
 * expands a 16-byte key into 44 round-key words once. write XORs the first four into the block,
 * then runs ten rounds, each combining table lookups with four more round-key words, and stores
 * the result back. The lookup tables are built once at class load from SBOX, so SBOX must be
 * filled before TABLES is initialized. After construction an instance holds only the round keys,
 * which write reads but never changes.
 */
package prirono;

import prirono.util.ByteUtils;

public final class AesCipher implements ByteChannel {
  /**
   * Forty-four words: four whiten the input, then four for each of the ten rounds, and write
   * consumes all of them in order.
   */
  private final int[] roundKeys;

  public AesCipher(byte[] data, int offset, int length) {
    // Only the 16 bytes at offset are read; the schedule is built once here and reused for every
    // block.
    this.roundKeys = expandKey(data, offset, length);
  }
  
  public int available() {
    // The fixed block size, matching the 16 bytes write processes per call.
    return 16;
  }
  
  /**
   * Encrypts block[offset..offset+15] in place; the caller must supply at least 16 bytes from
   * offset.
   */
  public final void write(byte[] block, int offset) {
    int round = 0;
    
    // Initial whitening: each of the four 32-bit state words is XORed with round keys 0 to 3,
    // leaving round at 4 for the loop.
    int state0 = ByteUtils.getInt(block, offset) ^ roundKeys[round++];
    int state1 = ByteUtils.getInt(block, offset + 4) ^ roundKeys[round++];
    int state2 = ByteUtils.getInt(block, offset + 8) ^ roundKeys[round++];
    int state3 = ByteUtils.getInt(block, offset + 12) ^ roundKeys[round++];

    for (int i = 1; i <= 10; i++) {
      // Rounds 1 to 9 index the lower 256 entries, which fold substitution and column mixing into
      // one word. Round 10 switches to the upper half, which holds only the substituted byte, so
      // the final round skips the mixing.
      final int tableBase = (i == 10) ? 256 : 0;
      // Snapshots the old state so all four new words come from the previous round's values;
      // writing state0 first and then reading it for state1 would corrupt the round.
      final int y08 = state0, y16 = state1, y24 = state2, y32 = state3;
      
      // Each output word takes the top byte of its own column, byte 2 of the next, byte 1 of the
      // one after and byte 0 of the last, shifting the rows diagonally; lookupRotated returns each
      // table word already moved into its byte lane.
      state0 = lookupRotated(tableBase, y08, 24) ^ lookupRotated(tableBase, y16, 16) ^ lookupRotated(tableBase, y24, 8) ^ lookupRotated(tableBase, y32, 0);
      state1 = lookupRotated(tableBase, y16, 24) ^ lookupRotated(tableBase, y24, 16) ^ lookupRotated(tableBase, y32, 8) ^ lookupRotated(tableBase, y08, 0);
      state2 = lookupRotated(tableBase, y24, 24) ^ lookupRotated(tableBase, y32, 16) ^ lookupRotated(tableBase, y08, 8) ^ lookupRotated(tableBase, y16, 0);
      state3 = lookupRotated(tableBase, y32, 24) ^ lookupRotated(tableBase, y08, 16) ^ lookupRotated(tableBase, y16, 8) ^ lookupRotated(tableBase, y24, 0);

      // Adds this round's four key words; after the tenth round, round has reached 44, the length
      // of roundKeys.
      state0 = state0 ^ roundKeys[round++];
      state1 = state1 ^ roundKeys[round++];
      state2 = state2 ^ roundKeys[round++];
      state3 = state3 ^ roundKeys[round++];
    }
    
    // Overwrites the input bytes with the result, so the plaintext at offset is lost.
    ByteUtils.putInt(block, offset, state0);
    ByteUtils.putInt(block, offset + 4, state1);
    ByteUtils.putInt(block, offset + 8, state2);
    ByteUtils.putInt(block, offset + 12, state3);
  }
  
  /**
   * Picks byte (y >> rotation) & 0xFF from the half starting at tableBase and rotates that entry
   * left by rotation. At rotation 0 Java masks the shift count 32 to 0, so the OR returns the
   * value unchanged. Example from the last-round half: entry 0x000000AB rotated by 16 becomes
   * 0x00AB0000, back in lane 2.
   */
  private static int lookupRotated(final int tableBase, int y, final int rotation) {
    final int value = TABLES[tableBase + ((y >> rotation) & 0xFF)];
    return (value << rotation) | (value >>> (32 - rotation));
  }

  /**
   * Filled by the static block that follows. Java runs static initializers in textual order, so
   * this must stay above TABLES; otherwise buildTables would read entries not yet assigned.
   */
  private final static byte[] SBOX = new byte[256];
  static {
    SBOX[0] = (byte) 0x63;
    SBOX[1] = (byte) 0x7c;
    SBOX[2] = (byte) 0x77;
    SBOX[3] = (byte) 0x7b;
    SBOX[4] = (byte) 0xf2;
    SBOX[5] = (byte) 0x6b;
    SBOX[6] = (byte) 0x6f;
    SBOX[7] = (byte) 0xc5;
    SBOX[8] = (byte) 0x30;
    SBOX[9] = (byte) 0x01;
    SBOX[10] = (byte) 0x67;
    SBOX[11] = (byte) 0x2b;
    SBOX[12] = (byte) 0xfe;
    SBOX[13] = (byte) 0xd7;
    SBOX[14] = (byte) 0xab;
    SBOX[15] = (byte) 0x76;
    SBOX[16] = (byte) 0xca;
    SBOX[17] = (byte) 0x82;
    SBOX[18] = (byte) 0xc9;
    SBOX[19] = (byte) 0x7d;
    SBOX[20] = (byte) 0xfa;
    SBOX[21] = (byte) 0x59;
    SBOX[22] = (byte) 0x47;
    SBOX[23] = (byte) 0xf0;
    SBOX[24] = (byte) 0xad;
    SBOX[25] = (byte) 0xd4;
    SBOX[26] = (byte) 0xa2;
    SBOX[27] = (byte) 0xaf;
    SBOX[28] = (byte) 0x9c;
    SBOX[29] = (byte) 0xa4;
    SBOX[30] = (byte) 0x72;
    SBOX[31] = (byte) 0xc0;
    SBOX[32] = (byte) 0xb7;
    SBOX[33] = (byte) 0xfd;
    SBOX[34] = (byte) 0x93;
    SBOX[35] = (byte) 0x26;
    SBOX[36] = (byte) 0x36;
    SBOX[37] = (byte) 0x3f;
    SBOX[38] = (byte) 0xf7;
    SBOX[39] = (byte) 0xcc;
    SBOX[40] = (byte) 0x34;
    SBOX[41] = (byte) 0xa5;
    SBOX[42] = (byte) 0xe5;
    SBOX[43] = (byte) 0xf1;
    SBOX[44] = (byte) 0x71;
    SBOX[45] = (byte) 0xd8;
    SBOX[46] = (byte) 0x31;
    SBOX[47] = (byte) 0x15;
    SBOX[48] = (byte) 0x04;
    SBOX[49] = (byte) 0xc7;
    SBOX[50] = (byte) 0x23;
    SBOX[51] = (byte) 0xc3;
    SBOX[52] = (byte) 0x18;
    SBOX[53] = (byte) 0x96;
    SBOX[54] = (byte) 0x05;
    SBOX[55] = (byte) 0x9a;
    SBOX[56] = (byte) 0x07;
    SBOX[57] = (byte) 0x12;
    SBOX[58] = (byte) 0x80;
    SBOX[59] = (byte) 0xe2;
    SBOX[60] = (byte) 0xeb;
    SBOX[61] = (byte) 0x27;
    SBOX[62] = (byte) 0xb2;
    SBOX[63] = (byte) 0x75;
    SBOX[64] = (byte) 0x09;
    SBOX[65] = (byte) 0x83;
    SBOX[66] = (byte) 0x2c;
    SBOX[67] = (byte) 0x1a;
    SBOX[68] = (byte) 0x1b;
    SBOX[69] = (byte) 0x6e;
    SBOX[70] = (byte) 0x5a;
    SBOX[71] = (byte) 0xa0;
    SBOX[72] = (byte) 0x52;
    SBOX[73] = (byte) 0x3b;
    SBOX[74] = (byte) 0xd6;
    SBOX[75] = (byte) 0xb3;
    SBOX[76] = (byte) 0x29;
    SBOX[77] = (byte) 0xe3;
    SBOX[78] = (byte) 0x2f;
    SBOX[79] = (byte) 0x84;
    SBOX[80] = (byte) 0x53;
    SBOX[81] = (byte) 0xd1;
    SBOX[82] = (byte) 0x00;
    SBOX[83] = (byte) 0xed;
    SBOX[84] = (byte) 0x20;
    SBOX[85] = (byte) 0xfc;
    SBOX[86] = (byte) 0xb1;
    SBOX[87] = (byte) 0x5b;
    SBOX[88] = (byte) 0x6a;
    SBOX[89] = (byte) 0xcb;
    SBOX[90] = (byte) 0xbe;
    SBOX[91] = (byte) 0x39;
    SBOX[92] = (byte) 0x4a;
    SBOX[93] = (byte) 0x4c;
    SBOX[94] = (byte) 0x58;
    SBOX[95] = (byte) 0xcf;
    SBOX[96] = (byte) 0xd0;
    SBOX[97] = (byte) 0xef;
    SBOX[98] = (byte) 0xaa;
    SBOX[99] = (byte) 0xfb;
    SBOX[100] = (byte) 0x43;
    SBOX[101] = (byte) 0x4d;
    SBOX[102] = (byte) 0x33;
    SBOX[103] = (byte) 0x85;
    SBOX[104] = (byte) 0x45;
    SBOX[105] = (byte) 0xf9;
    SBOX[106] = (byte) 0x02;
    SBOX[107] = (byte) 0x7f;
    SBOX[108] = (byte) 0x50;
    SBOX[109] = (byte) 0x3c;
    SBOX[110] = (byte) 0x9f;
    SBOX[111] = (byte) 0xa8;
    SBOX[112] = (byte) 0x51;
    SBOX[113] = (byte) 0xa3;
    SBOX[114] = (byte) 0x40;
    SBOX[115] = (byte) 0x8f;
    SBOX[116] = (byte) 0x92;
    SBOX[117] = (byte) 0x9d;
    SBOX[118] = (byte) 0x38;
    SBOX[119] = (byte) 0xf5;
    SBOX[120] = (byte) 0xbc;
    SBOX[121] = (byte) 0xb6;
    SBOX[122] = (byte) 0xda;
    SBOX[123] = (byte) 0x21;
    SBOX[124] = (byte) 0x10;
    SBOX[125] = (byte) 0xff;
    SBOX[126] = (byte) 0xf3;
    SBOX[127] = (byte) 0xd2;
    SBOX[128] = (byte) 0xcd;
    SBOX[129] = (byte) 0x0c;
    SBOX[130] = (byte) 0x13;
    SBOX[131] = (byte) 0xec;
    SBOX[132] = (byte) 0x5f;
    SBOX[133] = (byte) 0x97;
    SBOX[134] = (byte) 0x44;
    SBOX[135] = (byte) 0x17;
    SBOX[136] = (byte) 0xc4;
    SBOX[137] = (byte) 0xa7;
    SBOX[138] = (byte) 0x7e;
    SBOX[139] = (byte) 0x3d;
    SBOX[140] = (byte) 0x64;
    SBOX[141] = (byte) 0x5d;
    SBOX[142] = (byte) 0x19;
    SBOX[143] = (byte) 0x73;
    SBOX[144] = (byte) 0x60;
    SBOX[145] = (byte) 0x81;
    SBOX[146] = (byte) 0x4f;
    SBOX[147] = (byte) 0xdc;
    SBOX[148] = (byte) 0x22;
    SBOX[149] = (byte) 0x2a;
    SBOX[150] = (byte) 0x90;
    SBOX[151] = (byte) 0x88;
    SBOX[152] = (byte) 0x46;
    SBOX[153] = (byte) 0xee;
    SBOX[154] = (byte) 0xb8;
    SBOX[155] = (byte) 0x14;
    SBOX[156] = (byte) 0xde;
    SBOX[157] = (byte) 0x5e;
    SBOX[158] = (byte) 0x0b;
    SBOX[159] = (byte) 0xdb;
    SBOX[160] = (byte) 0xe0;
    SBOX[161] = (byte) 0x32;
    SBOX[162] = (byte) 0x3a;
    SBOX[163] = (byte) 0x0a;
    SBOX[164] = (byte) 0x49;
    SBOX[165] = (byte) 0x06;
    SBOX[166] = (byte) 0x24;
    SBOX[167] = (byte) 0x5c;
    SBOX[168] = (byte) 0xc2;
    SBOX[169] = (byte) 0xd3;
    SBOX[170] = (byte) 0xac;
    SBOX[171] = (byte) 0x62;
    SBOX[172] = (byte) 0x91;
    SBOX[173] = (byte) 0x95;
    SBOX[174] = (byte) 0xe4;
    SBOX[175] = (byte) 0x79;
    SBOX[176] = (byte) 0xe7;
    SBOX[177] = (byte) 0xc8;
    SBOX[178] = (byte) 0x37;
    SBOX[179] = (byte) 0x6d;
    SBOX[180] = (byte) 0x8d;
    SBOX[181] = (byte) 0xd5;
    SBOX[182] = (byte) 0x4e;
    SBOX[183] = (byte) 0xa9;
    SBOX[184] = (byte) 0x6c;
    SBOX[185] = (byte) 0x56;
    SBOX[186] = (byte) 0xf4;
    SBOX[187] = (byte) 0xea;
    SBOX[188] = (byte) 0x65;
    SBOX[189] = (byte) 0x7a;
    SBOX[190] = (byte) 0xae;
    SBOX[191] = (byte) 0x08;
    SBOX[192] = (byte) 0xba;
    SBOX[193] = (byte) 0x78;
    SBOX[194] = (byte) 0x25;
    SBOX[195] = (byte) 0x2e;
    SBOX[196] = (byte) 0x1c;
    SBOX[197] = (byte) 0xa6;
    SBOX[198] = (byte) 0xb4;
    SBOX[199] = (byte) 0xc6;
    SBOX[200] = (byte) 0xe8;
    SBOX[201] = (byte) 0xdd;
    SBOX[202] = (byte) 0x74;
    SBOX[203] = (byte) 0x1f;
    SBOX[204] = (byte) 0x4b;
    SBOX[205] = (byte) 0xbd;
    SBOX[206] = (byte) 0x8b;
    SBOX[207] = (byte) 0x8a;
    SBOX[208] = (byte) 0x70;
    SBOX[209] = (byte) 0x3e;
    SBOX[210] = (byte) 0xb5;
    SBOX[211] = (byte) 0x66;
    SBOX[212] = (byte) 0x48;
    SBOX[213] = (byte) 0x03;
    SBOX[214] = (byte) 0xf6;
    SBOX[215] = (byte) 0x0e;
    SBOX[216] = (byte) 0x61;
    SBOX[217] = (byte) 0x35;
    SBOX[218] = (byte) 0x57;
    SBOX[219] = (byte) 0xb9;
    SBOX[220] = (byte) 0x86;
    SBOX[221] = (byte) 0xc1;
    SBOX[222] = (byte) 0x1d;
    SBOX[223] = (byte) 0x9e;
    SBOX[224] = (byte) 0xe1;
    SBOX[225] = (byte) 0xf8;
    SBOX[226] = (byte) 0x98;
    SBOX[227] = (byte) 0x11;
    SBOX[228] = (byte) 0x69;
    SBOX[229] = (byte) 0xd9;
    SBOX[230] = (byte) 0x8e;
    SBOX[231] = (byte) 0x94;
    SBOX[232] = (byte) 0x9b;
    SBOX[233] = (byte) 0x1e;
    SBOX[234] = (byte) 0x87;
    SBOX[235] = (byte) 0xe9;
    SBOX[236] = (byte) 0xce;
    SBOX[237] = (byte) 0x55;
    SBOX[238] = (byte) 0x28;
    SBOX[239] = (byte) 0xdf;
    SBOX[240] = (byte) 0x8c;
    SBOX[241] = (byte) 0xa1;
    SBOX[242] = (byte) 0x89;
    SBOX[243] = (byte) 0x0d;
    SBOX[244] = (byte) 0xbf;
    SBOX[245] = (byte) 0xe6;
    SBOX[246] = (byte) 0x42;
    SBOX[247] = (byte) 0x68;
    SBOX[248] = (byte) 0x41;
    SBOX[249] = (byte) 0x99;
    SBOX[250] = (byte) 0x2d;
    SBOX[251] = (byte) 0x0f;
    SBOX[252] = (byte) 0xb0;
    SBOX[253] = (byte) 0x54;
    SBOX[254] = (byte) 0xbb;
    SBOX[255] = (byte) 0x16;
  }
  
  // lower half: S-box combined with the column mix; upper half: plain S-box for the last round
  private final static int[] buildTables() {
    // Entries 0-255 hold the mixed words for rounds 1 to 9 and entries 256-511 hold the bare
    // substituted byte for round 10, matching tableBase in write.
    final int table[] = new int[512];
    
    for (int i = 0; i < 256; i++) {
      // Masks off the byte's sign extension so s lies in 0..255.
      final int s = SBOX[i] & 0xFF;
      final int s1 = s;
      
      final int s2 = s1 << 1;
      // Doubling can set bit 8; XORing 0x11b then clears it (0x100) and folds in 0x1b, keeping the
      // result within 8 bits. Example: s = 0x80 gives s2 = 0x100 and s2reduced = 0x1b, while s =
      // 0x40 gives 0x80 unchanged.
      final int s2reduced = (s2 & 256) != 0 ? (s2 ^ 0x11b) : s2;
      
      // Three times s in the same arithmetic: s plus its reduced double, with addition done as
      // XOR.
      final int s3 = s1 ^ s2reduced;

      // Packs the bytes (s, s, 3s, 2s) from high to low; write rotates this word by 0, 8, 16 or 24
      // bits so each input lane gets its own arrangement.
      final int x = (s1 << 24) | (s1 << 16) | (s3 << 8) | s2reduced;
      
      table[i + 0] = x;
      // The top byte of x is the plain s, so the upper half stores just the substituted byte in
      // the low lane.
      table[i + 256] = (x >>> 24);
    }

    return table;
  }
  
  private final static int[] TABLES = buildTables();

  private static int[] expandKey(byte[] data, int from, int len) {
    // Only 16-byte keys pass this check; any other length calls Assert.check with false, and the
    // expansion below always reads exactly 16 bytes starting at from.
    if (len != 16) {
      Assert.check(false, "prirono.crypto.java.AES.java(AES.java:176)");
    }
    
    // Four key words plus four per round for ten rounds.
    final int buf[] = new int[44];

    int i = 0, r;

    for (int m = 0; m < 4; m++) {
      // Copies the key as four words; r then carries the most recent word through the loop.
      buf[i++] = ByteUtils.getInt(data, from + 4 * m);
    }

    r = buf[3];
    
    // Round constant kept in the top byte, starting at 1 and doubling after each use.
    int rottmp = 0x01000000; 
    
    for (int m = 4; m < buf.length; m++) {
      // Every fourth word (m = 4, 8, ..., 40, ten times) is transformed before the XOR; the other
      // words are just the previous word XORed with the word four back.
      if (m % 4 == 0) {
        
        // Rotates r left by one byte.
        final int tmp1 = (r << 8) | (r >>> 24);
        
        r = tmp1;
        
        for (int n = 0; n < 4; n++) {
          // Each pass substitutes the low byte through SBOX and moves it to the top lane, so after
          // four passes every byte is substituted and back in its original lane. The byte's sign
          // extension is shifted out by << 24 and does not leak into other lanes.
          r = (r >>> 8) | (SBOX[r & 255] << 24);
        }
        
        r ^= rottmp;
        
        // When the constant's top bit is set, XORing 0x0d800000 and then shifting yields
        // 0x1b000000 instead of overflowing to zero: 0x80000000 ^ 0x0d800000 = 0x8d800000, and <<
        // 1 drops the top bit. The ten top bytes used are 0x01, 0x02, 0x04, 0x08, 0x10, 0x20,
        // 0x40, 0x80, 0x1b and 0x36.
        if (rottmp < 0) {
          rottmp ^= 0xd800000;
        }
        
        rottmp <<= 1;
      }
      
      // Each new word is the previous word, transformed or plain, XORed with the word four
      // positions back.
      r ^= buf[m - 4];
      
      buf[m] = r;
    }

    return buf;
  }
}
