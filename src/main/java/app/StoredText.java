/*
 * Keeps record bytes as text, decoded and encoded back with the platform's default charset.
 */
package app;

/**
 * A text kept in a record, such as the header of an archive set.
 */
public final class StoredText {
	private final String text;

	public StoredText(byte[] bytes) {
		text = new String(bytes);
	}

	public String getText() {
		return text;
	}

	public byte[] toByteArray() {
		return text.getBytes();
	}
}
