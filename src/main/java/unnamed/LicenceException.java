/*
 * Builds the message from the ErrorMessages text for the code, adding the detail after a space
 * when it is not null.
 */
package unnamed;

/**
 * A licence code that does not check out, with its ErrorMessages code.
 */
public final class LicenceException extends Exception {
	public LicenceException(int code, Object detail) {
		super(ErrorMessages.describe(code) + (detail == null ? "" : " " + detail));
	}
}
