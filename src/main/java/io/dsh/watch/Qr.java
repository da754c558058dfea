/*
 * Turns a string into a square grid of dark and light modules forming a QR symbol in byte mode, at
 * versions 1 to 10 and level L or M. The text's bytes become a bit stream sized for the smallest
 * version that holds them. That stream is split into blocks, each block gets Reed-Solomon check
 * bytes, and the interleaved codewords are laid in a zigzag over every cell not claimed by a
 * function pattern. The drawing steps share two parallel grids: mod holds colors and func marks
 * fixed cells, so function patterns must be drawn before data placement and masking. A mask is
 * then chosen by penalty score, and format and version bits are written last.
 */
package io.dsh.watch;

/**
 * Minimal self-contained, dependency-free QR encoder (byte mode, versions 1-10).
 */
public final class Qr {

    /**
     * Level constants double as the second index into the tables below, so only 0 and 1 are valid.
     */
    public static final int L = 0, M = 1;
    /**
     * Check bytes per block, indexed [version - 1][level].
     */
    private static final int[][] EC_PER_BLOCK = {
            {7, 10}, {10, 16}, {15, 26}, {20, 18}, {26, 24}, {18, 16}, {20, 18}, {24, 22}, {30, 22}, {18, 26}};
    /**
     * Data codewords of each block, indexed [version - 1][level]; the inner array length is the
     * block count, so version 8 at M has four blocks holding 38, 38, 39 and 39 bytes.
     */
    private static final int[][][] DATA_BLOCKS = {
            {{19}, {16}}, {{34}, {28}}, {{55}, {44}}, {{80}, {32, 32}}, {{108}, {43, 43}},
            {{68, 68}, {27, 27, 27, 27}}, {{78, 78}, {31, 31, 31, 31}},
            {{97, 97}, {38, 38, 39, 39}}, {{116, 116}, {36, 36, 36, 37, 37}},
            {{68, 68, 69, 69}, {43, 43, 43, 43, 44}}};
    /**
     * Alignment center coordinates per version; each (x, y) pair drawn from the same list gives
     * one candidate center.
     */
    private static final int[][] ALIGNMENT = {
            {}, {6, 18}, {6, 22}, {6, 26}, {6, 30}, {6, 34}, {6, 22, 38}, {6, 24, 42}, {6, 26, 46}, {6, 28, 50}};

    private Qr() {
    }

    /** @return module grid (true = dark) or null if {@code text} is too long. */
    public static boolean[][] encode(String text, int ecl) {
        byte[] data;
        try {
            // The named charset lookup declares a checked exception, so any failure falls back to
            // the platform default encoding.
            data = text.getBytes("UTF-8");
        } catch (Exception e) {
            data = text.getBytes();
        }
        // Example: 17 bytes at M need 4 + 8 + 136 = 148 bits; version 1 holds only 128, version 2
        // holds 224, so version 2 is chosen.
        int version = pickVersion(data.length, ecl);
        if (version < 0) {
            return null;
        }
        return encode(data, ecl, version, -1);
    }

    /** Encodes a payload at a fixed version; a negative mask picks the one with the lowest penalty. */
    static boolean[][] encode(byte[] data, int ecl, int version, int maskOverride) {
        int size = 17 + 4 * version;
        // Both grids start all false, meaning light and unreserved.
        boolean[][] mod = new boolean[size][size];
        boolean[][] func = new boolean[size][size];
        // Must run first, because placeData and applyMask skip every cell that func marks.
        drawFunctionPatterns(mod, func, version);

        int[] codewords = addEc(payloadBits(data, ecl, version), ecl, version);
        placeData(mod, func, codewords);

        // Each trial works on a copy with format bits drawn, so the scored grid matches what that
        // mask would produce; only the winning mask is applied to mod, and a tie keeps the lower
        // mask number.
        int mask = maskOverride >= 0 ? maskOverride : 0;
        if (maskOverride < 0) {
            int bestPenalty = Integer.MAX_VALUE;
            for (int m = 0; m < 8; m++) {
                boolean[][] trial = copy(mod);
                applyMask(trial, func, m);
                drawFormat(trial, ecl, m);
                int p = penalty(trial);
                if (p < bestPenalty) {
                    bestPenalty = p;
                    mask = m;
                }
            }
        }
        applyMask(mod, func, mask);
        drawFormat(mod, ecl, mask);
        // Version information exists only from version 7 on; its cells were reserved earlier, so
        // masking leaves them alone.
        if (version >= 7) {
            drawVersion(mod, version);
        }
        return mod;
    }

    // ---------- payload ----------

    /** For diagnostics: the exact data+ECC codeword bytes encode() writes to the matrix. */
    static int[] debugCodewords(byte[] data, int ecl, int version) {
        // Runs the same payload and error correction steps as encode, so the result equals the
        // codeword sequence that placeData lays out.
        return addEc(payloadBits(data, ecl, version), ecl, version);
    }

    /**
     * Returns the smallest version whose total data capacity fits the mode indicator, character
     * count and payload, or -1 when version 10 is not enough.
     */
    private static int pickVersion(int len, int ecl) {
        for (int v = 1; v <= 10; v++) {
            int capacity = 0;
            for (int b : DATA_BLOCKS[v - 1][ecl]) {
                capacity += b;
            }
            // The count field widens to 16 bits at version 10, matching payloadBits.
            int ccBits = v <= 9 ? 8 : 16; // byte mode
            if (4 + ccBits + len * 8 <= capacity * 8) {
                return v;
            }
        }
        return -1;
    }

    /**
     * Builds exactly capacity * 8 bits; the caller must pick a version that fits, since put drops
     * bits past the end.
     */
    private static int[] payloadBits(byte[] data, int ecl, int version) {
        int capacityBytes = 0;
        for (int b : DATA_BLOCKS[version - 1][ecl]) {
            capacityBytes += b;
        }
        int[] bits = new int[capacityBytes * 8];
        int p = 0;
        p = put(bits, p, 0b0100, 4); // byte mode indicator
        p = put(bits, p, data.length, version <= 9 ? 8 : 16);
        for (byte b : data) {
            p = put(bits, p, b & 0xff, 8);
        }
        // The terminator is shortened when fewer than four bits remain, and is zero bits long when
        // the data fills capacity exactly.
        p = put(bits, p, 0, Math.min(4, bits.length - p)); // terminator
        while (p % 8 != 0) {
            bits[p++] = 0;
        }
        // Fill the remaining capacity with pad bytes.
        while (p < bits.length) {
            p = put(bits, p, 0xEC, 8);
        }
        return bits;
    }

    /**
     * Writes the n low bits of value most significant first and returns the advanced position,
     * which keeps counting even where bits fall past the array end.
     */
    private static int put(int[] bits, int p, int value, int n) {
        for (int i = n - 1; i >= 0; i--) {
            if (p < bits.length) {
                bits[p] = (value >>> i) & 1;
            }
            p++;
        }
        return p;
    }

    /**
     * Packs the bits into bytes block by block, computes each block's check bytes, then
     * interleaves column i of all data blocks followed by column i of all check blocks. Example:
     * version 5 at M has two 43-byte blocks with 24 check bytes each, giving d0[0], d1[0], d0[1],
     * ... then e0[0], e1[0], ... for 134 codewords.
     */
    private static int[] addEc(int[] bits, int ecl, int version) {
        int[] blkSizes = DATA_BLOCKS[version - 1][ecl];
        int ecPer = EC_PER_BLOCK[version - 1][ecl];
        int numBlocks = blkSizes.length;
        byte[][] data = new byte[numBlocks][];
        int bitPos = 0;
        for (int i = 0; i < numBlocks; i++) {
            data[i] = new byte[blkSizes[i]];
            for (int j = 0; j < blkSizes[i]; j++) {
                int v = 0;
                for (int k = 0; k < 8; k++) {
                    v = (v << 1) | bits[bitPos++];
                }
                data[i][j] = (byte) v;
            }
        }
        byte[][] ec = new byte[numBlocks][];
        int[] gen = generator(ecPer);
        for (int i = 0; i < numBlocks; i++) {
            ec[i] = remainder(data[i], gen);
        }
        int total = 0;
        for (byte[] d : data) {
            total += d.length;
        }
        for (byte[] e : ec) {
            total += e.length;
        }
        int[] out = new int[total];
        int k = 0;
        int maxData = 0;
        for (byte[] d : data) {
            maxData = Math.max(maxData, d.length);
        }
        for (int i = 0; i < maxData; i++) {
            for (byte[] d : data) {
                // Shorter blocks run out first, so the last data column comes only from the longer
                // blocks.
                if (i < d.length) {
                    out[k++] = d[i] & 0xff;
                }
            }
        }
        for (int i = 0; i < ecPer; i++) {
            for (byte[] e : ec) {
                out[k++] = e[i] & 0xff;
            }
        }
        return out;
    }

    // ---------- Reed-Solomon over GF(256), poly 0x11D ----------

    private static int[] generator(int degree) {
        // Holds the generator's coefficients without its leading 1, highest degree first; each
        // pass multiplies by (x + root) and then advances root to the next power of 2.
        int[] g = new int[degree];
        g[degree - 1] = 1;
        int root = 1;
        for (int i = 0; i < degree; i++) {
            for (int j = 0; j < degree; j++) {
                g[j] = mul(g[j], root);
                if (j + 1 < degree) {
                    g[j] ^= g[j + 1];
                }
            }
            root = mul(root, 2);
        }
        return g;
    }

    private static byte[] remainder(byte[] data, int[] gen) {
        int n = gen.length;
        byte[] r = new byte[n];
        for (byte b : data) {
            // Synthetic division: the leading remainder byte combined with the next data byte is
            // the factor, the remainder shifts left one place, and factor times the generator is
            // folded in.
            int factor = (b & 0xff) ^ (r[0] & 0xff);
            System.arraycopy(r, 1, r, 0, n - 1);
            r[n - 1] = 0;
            for (int i = 0; i < gen.length; i++) {
                r[i] ^= (byte) mul(gen[i], factor);
            }
        }
        return r;
    }

    // ---------- matrix construction ----------

    private static void drawFunctionPatterns(boolean[][] mod, boolean[][] func, int version) {
        int size = mod.length;
        // Timing lines run along row 6 and column 6, dark at even indices; finders drawn
        // afterwards overwrite the parts that overlap them.
        for (int i = 0; i < size; i++) {
            set(mod, func, i, 6, i % 2 == 0);
            set(mod, func, 6, i, i % 2 == 0);
        }
        finder(mod, func, 0, 0);
        finder(mod, func, size - 7, 0);
        finder(mod, func, 0, size - 7);
        int[] centers = ALIGNMENT[version - 1];
        for (int cy : centers) {
            for (int cx : centers) {
                // Only the three centers inside a finder are skipped; at version 2 with size 25,
                // (6,6), (18,6) and (6,18) fall in finder areas, leaving only (18,18). From version
                // 7 on, centers on the timing row or column, such as (6,22), are drawn over it.
                if (cx == 6 && (cy == 6 || cy == size - 7) || cy == 6 && cx == size - 7) {
                    continue;
                }
                for (int dy = -2; dy <= 2; dy++) {
                    for (int dx = -2; dx <= 2; dx++) {
                        set(mod, func, cx + dx, cy + dy, Math.max(Math.abs(dx), Math.abs(dy)) != 1);
                    }
                }
            }
        }
        // Format-information cells beside the finders are only reserved here; drawFormat fills
        // them later.
        for (int i = 0; i < 9; i++) {
            reserve(func, 8, i);
            reserve(func, i, 8);
        }
        for (int i = 0; i < 8; i++) {
            reserve(func, 8, size - 1 - i);
            reserve(func, size - 1 - i, 8);
        }
        set(mod, func, 8, size - 8, true); // dark module
        // Reserves two 6 by 3 version-information blocks next to the top-right and bottom-left
        // finders.
        if (version >= 7) {
            for (int i = 0; i < 6; i++) {
                for (int j = 0; j < 3; j++) {
                    reserve(func, size - 11 + j, i);
                    reserve(func, i, size - 11 + j);
                }
            }
        }
    }

    /**
     * Draws a 7 by 7 finder with its top-left corner at (ox, oy) plus a one-module light border,
     * clipped at the grid edge.
     */
    private static void finder(boolean[][] mod, boolean[][] func, int ox, int oy) {
        for (int dy = -1; dy <= 7; dy++) {
            for (int dx = -1; dx <= 7; dx++) {
                int x = ox + dx, y = oy + dy;
                if (x < 0 || y < 0 || x >= mod.length || y >= mod.length) {
                    continue;
                }
                boolean dark = dx >= 0 && dx <= 6 && dy >= 0 && dy <= 6
                        && (dx == 0 || dx == 6 || dy == 0 || dy == 6
                        || (dx >= 2 && dx <= 4 && dy >= 2 && dy <= 4));
                set(mod, func, x, y, dark);
            }
        }
    }

    private static void set(boolean[][] mod, boolean[][] func, int x, int y, boolean dark) {
        mod[y][x] = dark;
        func[y][x] = true;
    }

    private static void reserve(boolean[][] func, int x, int y) {
        if (x >= 0 && y >= 0 && x < func.length && y < func.length) {
            func[y][x] = true;
        }
    }

    private static void placeData(boolean[][] mod, boolean[][] func, int[] codewords) {
        int size = mod.length;
        int bit = 0;
        boolean upward = true;
        // Walks two-column strips from the right edge, alternating upward and downward, right cell
        // before left; bits past the last codeword are written light.
        for (int right = size - 1; right >= 1; right -= 2) {
            if (right == 6) {
                right = 5; // vertical timing column is skipped
            }
            for (int i = 0; i < size; i++) {
                int y = upward ? size - 1 - i : i;
                for (int j = 0; j < 2; j++) {
                    int x = right - j;
                    if (func[y][x]) {
                        continue;
                    }
                    boolean dark = bit < codewords.length * 8
                            && ((codewords[bit >> 3] >>> (7 - (bit & 7))) & 1) != 0;
                    mod[y][x] = dark;
                    bit++;
                }
            }
            upward = !upward;
        }
    }

    /**
     * Makes a deep copy of a square grid, so mask trials leave mod untouched.
     */
    private static boolean[][] copy(boolean[][] a) {
        boolean[][] b = new boolean[a.length][a.length];
        for (int i = 0; i < a.length; i++) {
            System.arraycopy(a[i], 0, b[i], 0, a.length);
        }
        return b;
    }

    private static void applyMask(boolean[][] mod, boolean[][] func, int mask) {
        int size = mod.length;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Function cells are never masked.
                if (func[y][x]) {
                    continue;
                }
                boolean invert;
                switch (mask) {
                    case 0: invert = (x + y) % 2 == 0; break;
                    case 1: invert = y % 2 == 0; break;
                    case 2: invert = x % 3 == 0; break;
                    case 3: invert = (x + y) % 3 == 0; break;
                    case 4: invert = (y / 2 + x / 3) % 2 == 0; break;
                    case 5: invert = x * y % 2 + x * y % 3 == 0; break;
                    case 6: invert = (x * y % 2 + x * y % 3) % 2 == 0; break;
                    default: invert = ((x + y) % 2 + x * y % 3) % 2 == 0; break;
                }
                if (invert) {
                    mod[y][x] = !mod[y][x];
                }
            }
        }
    }

    /**
     * Five format bits (level flag and mask) get a 10-bit BCH remainder from generator 0x537, then
     * the 15 bits are XORed with 0x5412. Example: M with mask 0 gives formatBits 0 and rem 0, so
     * bits = 0x5412.
     */
    private static void drawFormat(boolean[][] mod, int ecl, int mask) {
        int size = mod.length;
        int formatBits = ((ecl == L ? 1 : 0) << 3) | mask;
        int rem = formatBits << 10;
        for (int i = 14; i >= 10; i--) {
            if (((rem >>> i) & 1) != 0) {
                rem ^= (0x537 << (i - 10));
            }
        }
        int bits = ((formatBits << 10) | rem) ^ 0x5412;
        // Each bit is written twice: down column 8 in rows 0 to 5, 7, 8 and then the bottom seven
        // rows, and along row 8 from the right edge for eight bits, then in column 7 and columns 5
        // down to 0.
        for (int i = 0; i < 15; i++) {
            boolean b = ((bits >>> i) & 1) != 0;
            // Column 8 copy.
            int y1 = i < 6 ? i : (i < 8 ? i + 1 : size - 15 + i);
            mod[y1][8] = b;
            // Row 8 copy.
            int x2 = i < 8 ? size - 1 - i : (i == 8 ? 7 : 15 - i - 1);
            mod[8][x2] = b;
        }
        mod[size - 8][8] = true;
    }

    /**
     * Appends a 12-bit BCH remainder from generator 0x1F25 to the 6-bit version; bit i goes to row
     * i / 3, column size - 11 + i % 3, and the transposed position gets the same bit.
     */
    private static void drawVersion(boolean[][] mod, int version) {
        int rem = version << 12;
        for (int i = 17; i >= 12; i--) {
            if (((rem >>> i) & 1) != 0) {
                rem ^= (0x1F25 << (i - 12));
            }
        }
        int bits = (version << 12) | rem;
        int size = mod.length;
        for (int i = 0; i < 18; i++) {
            boolean b = ((bits >>> i) & 1) != 0;
            int x = size - 11 + i % 3, y = i / 3;
            mod[y][x] = b;
            mod[x][y] = b;
        }
    }

    /**
     * Sums line runs, same-colored 2 by 2 squares (3 each, with overlapping squares counted
     * separately) and a balance term. Example: 58 percent dark gives |58 - 50| / 5 = 1, so 10
     * points.
     */
    private static int penalty(boolean[][] mod) {
        int size = mod.length;
        int score = 0;
        for (int y = 0; y < size; y++) {
            score += linePenalty(mod, y, true);
        }
        for (int x = 0; x < size; x++) {
            score += linePenalty(mod, x, false);
        }
        for (int y = 0; y < size - 1; y++) { // 2x2 blocks
            for (int x = 0; x < size - 1; x++) {
                boolean c = mod[y][x];
                if (c == mod[y][x + 1] && c == mod[y + 1][x] && c == mod[y + 1][x + 1]) {
                    score += 3;
                }
            }
        }
        int dark = 0;
        for (boolean[] row : mod) {
            for (boolean b : row) {
                if (b) {
                    dark++;
                }
            }
        }
        score += Math.abs(dark * 100 / (size * size) - 50) / 5 * 10;
        return score;
    }

    /**
     * Scores each run of five or more equal modules as 3 plus 1 per extra module, so a run of 7
     * costs 5; the final run is scored after the loop.
     */
    private static int linePenalty(boolean[][] mod, int line, boolean horizontal) {
        int size = mod.length;
        int score = 0;
        boolean prev = horizontal ? mod[line][0] : mod[0][line];
        int run = 1;
        for (int i = 1; i < size; i++) {
            boolean cur = horizontal ? mod[line][i] : mod[i][line];
            if (cur == prev) {
                run++;
            } else {
                if (run >= 5) {
                    score += run - 5 + 3;
                }
                run = 1;
                prev = cur;
            }
        }
        if (run >= 5) {
            score += run - 5 + 3;
        }
        return score;
    }

    /**
     * Shift-and-add product in GF(256): each doubling of a is reduced by 0x11D when it overflows 8
     * bits. Example: mul(0x80, 2) = 0x100 ^ 0x11D = 0x1D.
     */
    private static int mul(int a, int b) {
        a &= 0xff;
        b &= 0xff;
        int r = 0;
        while (b != 0) {
            if ((b & 1) != 0) {
                r ^= a;
            }
            a <<= 1;
            if ((a & 0x100) != 0) {
                a ^= 0x11D;
            }
            b >>>= 1;
        }
        return r & 0xff;
    }
}
