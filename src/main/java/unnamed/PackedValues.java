/*
 * Packs one 16-bit code per label in Resources.LABELS at the start of a byte buffer, high byte
 * first, followed by a string's bytes. Each code holds a non-negative decimal as a value of up to
 * 14 bits shifted left by two, with a scale of 0 to 3 in the low two bits. Decoding widens every
 * value back to scale 3. Static helpers encode values, format amounts in grams or ounces, and
 * parse input limited to the 14-bit range.
 */
package unnamed;

public final class PackedValues {

    static final int unitCount;
    static final int dataOffset;
    /**
     * a byte buffer which contains the bit-packed measurement values in the
     * first {@link #dataOffset} bytes, followed by the String representation of
     * the data to the end of the buffer.
     */
    private byte[] data;

    static {
        unitCount = Resources.LABELS.length;
        // Two bytes per unit, so the string starts right after the header.
        dataOffset = (unitCount << 1);
    }

    public PackedValues(byte[] data) {
        // Keeps the given array itself; toByteArray hands back the same array.
        this.data = data;
    }

    public PackedValues(byte[] rawForm, Decimal[] measure) {
        this(rawForm, encodeValues(measure));
    }

    /**
     * Copies the raw bytes after the header, then fills the header; values needs at least
     * unitCount entries.
     */
    public PackedValues(byte[] rawData, short[] values) {

        int length = rawData.length;
        data = new byte[dataOffset + length];

        int position = dataOffset;
        for (int b = 0; b < length; ++b) {
            data[position++] = rawData[b];
        }

        writeShorts(data, values);
    }

    public static String stringFrom(byte[] packedData) {
        // The string part is decoded with the platform default charset.
        return new String(packedData, dataOffset,
                packedData.length - dataOffset);
    }

    public final short[] toShorts() {
        short[] values = new short[unitCount];
        for (int u = 0; u < unitCount; ++u) {
            //rebuild each value from two bytes, high byte first.
            int bits = (u << 1);
            // Masking with 0xFF stops a negative byte from sign-extending into the other byte.
            values[u] = (short) (((data[bits++] & 0xFF) << 8)
                    + (data[bits] & 0xFF));
        }

        return values;
    }

    public static Decimal[] zeroValues() {

        Decimal[] values = new Decimal[unitCount];
        for (int n = 0; n < unitCount; ++n) {
            values[n] = new Decimal(0);
        }

        return values;
    }

    public final Decimal[] toValues() {

        Decimal[] values = PackedValues.zeroValues();
        short[] shorts = toShorts();

        for (int u = 0; u < unitCount; ++u) {
            // The value 1.25 is stored as 502 (125 shifted left by two, with scale 2); it decodes
            // to 125 at scale 2 and is widened to 1250 at scale 3.
            int encoded = shorts[u] , scale = encoded & 3, value = (encoded & 0xFFFC) >> 2;
            while (scale < 3) {
                value *= 10;
                ++scale;
            }
            values[u] = new Decimal(value, scale);
        }
        return values;
    }

    public static void packInto(byte[] data, Decimal[] measurements) {
        short[] packedValues = encodeValues(measurements);
        // Overwrites only the header of an existing buffer, which must be at least dataOffset
        // bytes long.
        writeShorts(data, packedValues);
    }

    private static void writeShorts(byte[] data, short[] values) {

        int i = 0;
        short bits;
        while (i < dataOffset) {
            bits = values[i / 2];
            data[i++] = (byte) (bits >> 8);
            data[i++] = (byte) bits;
        }
    }

    public static short[] encodeValues(Decimal[] measurements) {

        final short[] values = new short[unitCount];
        for (int n = 0; n < unitCount; ++n) {
            Decimal d = (measurements[n]);
            int value = 0, scale = 0;

            // Zero and negative values both encode as 0 with scale 0.
            if (!(d.isZero() || d.isNegative())) {
                // Changes the caller's Decimal in place, but only its form and not its value;
                // trimming first keeps precision, since fewer places leave room within the 14
                // bits.
                d.trimTrailingZeros();
                scale = d.getScale();
                value = d.getValue();
                // Drops places with half-up rounding until the value fits 14 bits and the scale
                // fits 2 bits, so 123.456 becomes 12346 at scale 2, which is 123.46.
                while ((value > 16383)
                        || (scale > 3)) {
                    value = (value + 5) / 10;
                    --scale;
                }
            }

            int end = value << 2;
            end |= scale;

            values[n] = (short) end;
        }

        return values;
    }

    public static String formatAmount(int outputUnit, Decimal d, boolean imperial) {

        if (d.isNegative()) {
            d = new Decimal(0);
        }

        String str;
        if (outputUnit == 0) {
            str = d.format(0);
        } else if (imperial) {
            // Copied because multiply and divide change the Decimal in place. Dividing by 28.35
            // grams per ounce turns 100 into 3.53.
            d = d.copy();
            d.multiply(new Decimal(1000));
            d.divide(new Decimal(28350));
            str = d.format(2);
        } else {
            str = d.format(1);
        }

        return (str);
    }

    public static String formatUnit(int index, boolean imperial) {
        String unit = Resources.LABELS[index];
        // Index 0 gets no weight suffix, matching the whole-number output that formatAmount gives
        // for unit 0.
        if (index > 0) {
            unit += imperial ? " (oz)" : " (g)";
        }
        return unit;
    }

    public static Decimal parseLimited(String text) throws Exception {

        Decimal d = new Decimal(text);
        int whole = d.rescale(0).wholePart();
        // 16383 is the largest value the 14-bit field can hold; the whole part is rounded first,
        // so "16383.6" becomes 16384 and is rejected.
        if (whole > ((1 << 14) - 1)) {
            throw new Exception(text + " is too high");
        }
        return d;
    }

    public final byte[] toByteArray() {
        return data;
    }

    public final String toString() {
        return super.toString();
    }
}
