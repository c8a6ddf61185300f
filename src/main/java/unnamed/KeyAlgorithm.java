/*
 * Derives two check characters from a pair of texts; KeyDecoder compares them with a key's last
 * letters.
 */
package unnamed;

/**
 * The hashing that checks a licence key.
 */
public interface KeyAlgorithm {
	char[] hashPair(String otherEncoded, String sixByteLine);
}
