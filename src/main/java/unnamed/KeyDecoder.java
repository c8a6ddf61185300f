/*
 * Decodes a licence key into its text and verifies its last two letters against the key
 * algorithm's hash; it returns the text only when both match.
 */
package unnamed;

/**
 * Reads a licence key: letters of CodeHasher.alpha, two a character with the low nibble first,
 * then two check letters from the key algorithm's hashPair over the phone code, the product and
 * the text. A key that does not check out throws.
 */
public final class KeyDecoder {
	private final KeyAlgorithm algorithm;

	public KeyDecoder(KeyAlgorithm algorithm) {
		this.algorithm = algorithm;
	}

	public String decode(String productId, String phoneCodeText, String code) {
		int length = code.length();
		// The body comes in letter pairs and the check takes two letters, so the length must be
		// even and at least 4; a 6-letter code gives 2 characters.
		if (length < 4 || length % 2 != 0) {
			throw new IllegalArgumentException("Invalid code length");
		}
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < length - 2; i += 2) {
			int low = CodeHasher.alpha.indexOf(code.charAt(i));
			int high = CodeHasher.alpha.indexOf(code.charAt(i + 1));
			if (low < 0 || high < 0) {
				throw new IllegalArgumentException("Invalid code character");
			}
			// Each letter's index is one nibble: indices 3 and 4 give 3 | 4 << 4, which is 0x43.
			text.append((char) (low | (high << 4)));
		}
		String body = text.toString();
		// The first argument is the phone code text followed directly by productId, with no
		// separator.
		char[] check = algorithm.hashPair(phoneCodeText + productId, body);
		if (check[0] != code.charAt(length - 2) || check[1] != code.charAt(length - 1)) {
			throw new IllegalArgumentException("Invalid code");
		}
		return body;
	}
}
