package app.garvodex.sink;

/**
 * Reads a byte array as a big-endian bit stream, with the exp-Golomb codes of H.264/H.265
 * parameter sets. Reading past the end throws IndexOutOfBoundsException.
 */
public final class BitReader {

    private final byte[] data;
    /** Position in bits from the start of data. */
    private long position;

    public BitReader(byte[] data) {
        this.data = data;
    }

    /** Reads {@code count} bits (0 to 32) as an unsigned value, the first bit highest. */
    public int readBits(int count) {
        if (count < 0 || count > 32) {
            throw new IllegalArgumentException("Cannot read " + count + " bits");
        }
        if (position + count > (long) data.length * 8) {
            throw new IndexOutOfBoundsException("Read of " + count + " bits at bit " + position
                    + " passes the end of " + data.length + " bytes");
        }
        int value = 0;
        for (int i = 0; i < count; i++) {
            int bit = data[(int) (position >> 3)] >> (7 - (int) (position & 7)) & 1;
            value = value << 1 | bit;
            position++;
        }
        return value;
    }

    public void skipBits(int count) {
        if (position + count > (long) data.length * 8) {
            throw new IndexOutOfBoundsException("Skip of " + count + " bits at bit " + position
                    + " passes the end of " + data.length + " bytes");
        }
        position += count;
    }

    /** ue(v): n leading zero bits, a one bit, then n bits; the value is 2^n - 1 + those bits. */
    public int readUnsignedExpGolomb() {
        int leadingZeros = 0;
        while (readBits(1) == 0) {
            leadingZeros++;
            if (leadingZeros > 31) {
                // No 32-bit value has a longer code; treated like running out of data.
                throw new IndexOutOfBoundsException("Exp-Golomb code too long at bit " + position);
            }
        }
        return (int) ((1L << leadingZeros) - 1 + (readBits(leadingZeros) & 0xffffffffL));
    }

    /** se(v): ue values 1, 2, 3, 4 ... map to 1, -1, 2, -2 ... */
    public int readSignedExpGolomb() {
        int code = readUnsignedExpGolomb();
        return (code & 1) != 0 ? (code >>> 1) + 1 : -(code >>> 1);
    }
}
