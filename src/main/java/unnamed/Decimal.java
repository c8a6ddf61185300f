/*
 * Holds a signed fixed-point decimal as a non-negative long magnitude in digits, a separate sign,
 * and a scale of 0 to 9 places, with scaleFactor equal to 10 to the power of scale. Reads go
 * through normalize, which rounds away places until the magnitude fits an int. add, multiply,
 * divide and trimTrailingZeros change this object in place and return it, while copy, rescale and
 * format build new objects. Values come from an int with a scale or from decimal text.
 */
package unnamed;

public final class Decimal {

    private long digits;
    private int sign;
    /**
     * scaleFactor must always equal 10 to the power of scale; setScale keeps the two together.
     */
    private int scale, scaleFactor;

    public Decimal(int value) {
        this(value, 0);
    }

    private void setValue(int value) {

        if (value < 0) {
            sign = -1;
            digits = -value;
        } else {
            sign = 1;
            digits = value;
        }
    }

    /**
     * Rounds away decimal places until digits fits in an int and at most 9 places are left:
     * 3000000000 at scale 2 becomes 300000000 at scale 1. Running out of scale makes setScale
     * throw ArithmeticException.
     */
    private void normalize() {

        int newScale = scale;

        while (digits > Integer.MAX_VALUE || newScale > 9) {
            // Rounds half up, so 25 at scale 1 becomes 3.
            digits = (digits + 5L) / 10;
            --newScale;
        }

        if (newScale != scale) {
            setScale(newScale);
        }
    }

    public final int getValue() {
        normalize();
        return sign * (int) digits;
    }

    public final int getScale() {
        normalize();
        return scale;
    }

    /**
     * The scale is set first, so a scale outside 0 to 9 throws before any value is stored.
     */
    public Decimal(int value, int scale) {
        setScale(scale);
        setValue(value);
    }

    /**
     * Tracing "-12.05": the sign is split off, decimals is "05" with scale 2, and the integer part
     * 12 becomes 120, then 1205, giving -1205 at scale 2. Empty text gives zero.
     */
    public Decimal(String value) {

        String text = value.trim();
        value = text;

        int scale = 0;
        String decimals = "";
        int sign = 1;

        if (value.length() == 0) {
            value = "0";
        }

        if (value.charAt(0) == '-') {
            sign = -1;
            value = value.substring(1);
        }

        int pointIndex = value.indexOf('.');
        if (pointIndex != -1) { //Number contains a "."
            decimals = value.substring(pointIndex + 1);
            scale = decimals.length();
            value = value.substring(0, pointIndex);
        }

        // An empty integer part, as in ".5" or "-", makes parseInt throw NumberFormatException.
        int result = Integer.parseInt(value);
        for (int i = 0; i < scale; ++i) {
            result *= 10;
            int dec = 0;
            if (i < decimals.length()) {
                dec = decimals.charAt(i) - '0';
            }
            // Any non-digit after the point gives a value outside 0 to 9 and throws with the
            // original text.
            if (dec < 0 || dec > 9) {
                throw new NumberFormatException(text);
            } else {
                result += dec;
            }
        }

        setValue(sign * result);
        setScale(scale);
    }

    private void setScale(int scale) {
        if (scale < 0 || scale > 9) {
            throw new ArithmeticException("Number out of range");
        }
        this.scale = scale;
        scaleFactor = power10(scale);
    }

    /**
     * Called with at most 9 here, so the largest result, one billion, fits in an int.
     */
    private static int power10(int n) {
        int p = 1;
        while (n-- > 0) {
            p *= 10;
        }
        return p;
    }

    public final Decimal copy() {
        normalize();
        // Normalizing first makes the int cast keep the value.
        return new Decimal(sign * (int) digits, scale);
    }

    public final Decimal add(Decimal other) {
        normalize();
        other.normalize();

        // Scales are aligned by raising the lower-scale side: 1.5 plus 0.25 turns this into 150 at
        // scale 2, and the sum is 175, which is 1.75.
        while (scale < other.scale) {
            digits *= 10;
            scaleFactor *= 10;
            ++scale;
        }

        if (other.scale < scale) {
            // The argument is copied before it is widened, so the caller's object keeps its scale.
            other = other.copy();
            while (other.scale < scale) {
                other.digits *= 10;
                other.scaleFactor *= 10;
                ++other.scale;
            }
        }

        digits = sign * digits + other.sign * other.digits;
        sign = digits < 0 ? -1 : 1;
        digits *= sign;
        return this;
    }

    public final boolean isZero() {
        return digits == 0;
    }

    public final boolean isNegative() {
        return sign == -1;
    }

    /**
     * Changes this in place, and the scales add, up to 9 places: 1.5 * 2.25 gives 3375 at scale 3,
     * which is 3.375.
     */
    public final Decimal multiply(Decimal other) {

        digits *= other.digits;
        scale += other.scale;
        normalize();
        // normalize only calls setScale when it drops places, so scaleFactor has to be recomputed
        // here after scale was raised directly.
        scaleFactor = power10(scale);

        sign *= other.sign;

        return this;
    }

    public final Decimal divide(Decimal other) {
        normalize();
        other.normalize();

        // Multiplying by the divisor's scaleFactor cancels the divisor's places, so the quotient
        // keeps this object's scale.
        digits = digits * other.scaleFactor;

        int xtraScale = scale;
        // Shifts left by one digit per step until another step would overflow the long, counting
        // the extra places for precision. For 1 / 3 the dividend grows to ten to the 18th at scale
        // 18, and the quotient is then rounded down to 333333333 at scale 9.
        while (digits != 0) {
            long tmp = digits * 10;
            if (tmp / 10 != digits) {
                break;
            }
            digits = tmp;
            ++xtraScale;
        }
        digits = digits / other.digits;

        // now normalize
        while ((digits > Integer.MAX_VALUE) || (xtraScale > 9)) {
            digits = (digits + 5L) / 10;
            --xtraScale;
        }

        setScale(xtraScale);

        // Without this step, 6 / 3 would end as 2000000000 at scale 9; with it the result is 2 at
        // scale 0.
        trimTrailingZeros();

        sign *= other.sign;

        return this;
    }

    public final void trimTrailingZeros() {

        int newScale = scale;

        // Strips only zero places: 1500 at scale 3 becomes 15 at scale 1, and zero goes to scale
        // 0.
        long test;
        while (newScale > 0
                && (test = (digits / 10L)) * 10L == digits) {
            digits = test;
            --newScale;
        }

        setScale(newScale);
    }

    public final Decimal rescale(int scale) {

        long value = digits;

        // A positive change rounds half up once per digit, so 1.25 at scale 1 gives 13, that is
        // 1.3. A negative change appends zeros. This object is left unchanged.
        int change = this.scale - scale;

        while (change > 0) {
            value = (value + 5L) / 10L;
            --change;
        }
        while (change < 0) {
            value *= 10;
            ++change;
        }

        return new Decimal(sign * (int) value, scale);

    }

    public final int wholePart() {
        normalize();
        // The sign is applied before the division, and int division truncates toward zero, so
        // -1.75 gives -1.
        return sign * (int) digits / scaleFactor;
    }

    public final String toString() {
        normalize();

        int value = (int) digits;
        String sign = this.sign == 1 ? "" : "-";

        if (scale == 0) {
            return "" + sign + value;
        } else {
            int mod = value % scaleFactor;
            String point = Integer.toString(mod);
            // Pads the fraction with leading zeros, so 105 at scale 2 prints as 1.05 rather than
            // 1.5.
            while (point.length() < scale) {
                point = "0" + point;
            }

            return "" + sign + (value / scaleFactor) + "." + point;

        }

    }

    public final String format(int decimals) {
        normalize();

        // Works on a rounded copy, so 2.345 with 2 decimals prints as 2.35.
        Decimal d = this.rescale(decimals);

        return d.toString();
    }

}// object Decimal
