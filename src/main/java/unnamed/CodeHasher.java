package unnamed;

/**
 * Maps text and numbers onto the 16 letters of alphabet, one letter for each 4 bit value.
 */
public class CodeHasher implements KeyAlgorithm {

    protected static char[] alphabet;
    protected static final String alpha = "adgjmptwbehknqux";

    static {
        // alphabet has 16 entries, which the & 15 and & 0x0f indexing below relies on.
        int alen = alpha.length();
        alphabet = new char[alen];
        for (int a = 0; a < alen; ++a) {
            alphabet[a] = alpha.charAt(a);
        }

    }

    /**
     * Maps each of the six characters to a letter of the alphabet.
     */
    protected static char[] encodeSixChars(String sixByteLine) throws Exception {

        if (sixByteLine.length() != 6) {
            throw new Exception("incorrect length");
        }

        char[] chars = sixByteLine.toCharArray();

        for (int c = 0; c < 6; ++c) {
            // Each position adds 7 * c before the mod, so 'a' (97) gives index 1 at position 0 and
            // index 8 at position 1.
            int index = ((chars[c] + (c * 7)) % alphabet.length);
            chars[c] = alphabet[index];
        }

        return chars;
    }

    /**
     * Hashes the line seeded with the other text into two letters.
     */
    public final char[] hashPair(String otherEncoded, String sixByteLine) {

        int hash = hashWithSeed(otherEncoded.hashCode(), sixByteLine);
        char[] pair = new char[2];

        for (int n = 0; n < 2; ++n) {
            // Lowest nibble first: hash 0x2A gives alphabet[10] and then alphabet[2].
            pair[n] = alphabet[(hash & 15)];
            hash = hash >>> 4; // shift a nibble
        }

        return pair;
    }

    protected static char[] checksumChars(String line) {
        int checksum = -1;

        for (int i = 0; i < line.length(); ++i) {
            checksum -= line.charAt(i);
        }

        if (checksum < 0) {
            checksum = -checksum;
        }
        if (checksum == 0) {
            checksum = 123;
        }

        // Raises small checksums past 15: the empty string gives 1, then 15, then 225.
        for (; checksum <= 15; checksum *= 15);

        int value = checksum % 256;

        // Low nibble then high nibble of checksum mod 256: "A" gives 66 (0x42), written as
        // alphabet[2] and then alphabet[4].
        return new char[]{alphabet[(value & 0x0f)],
                    alphabet[((value & 0xf0) >>> 4)]};

    }

    /**
     * Sums the character codes of the string.
     */
    public static int sumChars(String str) {
        int sum = 0;

        for (int chr = 0; chr < str.length(); ++chr) {
            sum += str.charAt(chr);
        }
        return sum;
    }

    /**
     * Brings the number to the given count of digits, dropping the last digits
     * of a longer number and multiplying a shorter one by 9.
     */
    public static int scramble(int num, int length) {

        if (num < 0) {
            num = -num;
        }

        int power = 1;
        for (int place = 0; place < length; ++place) {
            power *= 10;
        }
        int lowBit = power / 10;

        while (num >= power) {
            num = num / 10;
        }

        if (num == 0) {
            num = 987654;
        }

        while (num < lowBit) {
            num = num * 9;
        }
        return num;
    }

    /**
     * Hashes a line together with a seed into an eight digit number.
     */
    public final int hashWithSeed(int baseSeed, String line) {

        int hash = 0;
        String seedStr = line;
        for (int c = 0; c < seedStr.length(); ++c) {
            hash = (hash + seedStr.charAt(c)) << 1;
        }

        try {
            // Once the shifts overflow, hash can be negative, so seed can be zero or negative.
            // Division by zero, a quotient shorter than two characters, or a '-' spliced into the
            // code all end in the catch.
            int seed = 1 + (hash % 10000);

            int snum = baseSeed / seed;
            String sortStr = Integer.toString(snum);

            int hnum = hash + (baseSeed % seed);
            StringBuffer code = new StringBuffer(Integer.toString(scramble(hnum, 6)));

            // The six scrambled digits are reversed, and the first two characters of the quotient
            // are inserted at positions 1 and 6, giving eight characters.
            code.reverse();
            code.insert(1, sortStr.charAt(0));
            code.insert(6, sortStr.charAt(1));

            hash = Integer.parseInt(code.toString());

        } catch (Exception e) {

            System.out.println("Warning - hash failed  for " + baseSeed +
                    " " + hash + ", " + e);
            hash = hash + baseSeed;

        }

        // Whichever path was taken, the result is brought to eight digits.
        hash = scramble(hash, 8);

        return hash;
    }

    /**
     * Writes the value as letters of the alphabet, one per nibble, lowest
     * nibble first.
     */
    public static String toHexChars(long val) {

        StringBuffer str = new StringBuffer();

        while (val != 0) {
            str.append(alphabet[((int) (val & 0x0f))]);

            val >>>= 4;
        }
        return str.toString();
    }

    /**
     * Removes only the space character; tabs and other whitespace stay.
     */
    public static String stripSpaces(String age) {
        StringBuffer dateStr = new StringBuffer();
        char c;
        for (int p = 0; p < age.length(); ++p) {
            if ((c = age.charAt(p)) != ' ') {
                dateStr.append((char) c);
            }
        }
        return dateStr.toString();
    }

    public static int weightedHash(int prime, String basis) {

        String lim;

        // Longer than 10 characters: only the first five and last five are hashed.
        if (basis.length() > 10) {
            String tit = basis;
            lim = tit.substring(0, 5) +
                    tit.substring(tit.length() - 5);
        } else {
            lim = basis;
        }

        basis = lim.toLowerCase();

        int hash = 0;
        for (int c = 0; c < basis.length(); ++c) {
            // Resetting to -1 keeps the product from staying at zero for the remaining characters.
            if (hash == 0) {
                //ensure not zero break
                hash = -1;
            }
            hash *= prime;
            hash /= basis.charAt(c);

        }
        return hash;
    }

    /**
     * Return only the numeric digits from the string, at most 15 of them.
     *
     *
     * @param phoneText the string to return the data from
     * @return the digits, or null for a null or empty string
     */
    public static String digitsOnly(String phoneText) {

        String phoneNumber = null;

        // Input made only of spaces gives "" rather than null.
        if (phoneText != null && phoneText.length() > 0) {
            phoneText = phoneText.trim();

            StringBuffer dial = new StringBuffer(15);
            char c;
            for (int s = 0; s < phoneText.length(); ++s) {
                if ((c = phoneText.charAt(s)) >= '0' && c <= '9') {
                    dial.append(c);
                }
            }
            phoneNumber = dial.toString();

            int len;
            if ((len = phoneNumber.length()) > 15) {
                phoneNumber = phoneNumber.substring(0, 15);
            }
        }

        return phoneNumber;
    }

    /**
     * Set the high bit in the first character.
     *
     *
     * @param textEntry the text to mark
     * @return modified text
     */
    public static String prefixHighBit(String textEntry) {

        // Sets bit 0x80 of the first character: 'A' (0x41) becomes 0xC1. An empty string throws
        // StringIndexOutOfBoundsException.
        int hbit = (((int) textEntry.charAt(0)) | 0x80);
        String markedEntry = "" + (char) hbit
                +
                (textEntry.length() > 1 ? textEntry.substring(1) : "");
        return markedEntry;
    }

    /**
     * Uses only the first two characters, which must be present: "ab" gives (97 << 7) + 98 + 14610
     * = 27124.
     */
    public static final int pairCode(String sixChars) {
        int code = sixChars.charAt(0) << 7;
        code += sixChars.charAt(1);

        code += 14610;
        return code;
    }

}
