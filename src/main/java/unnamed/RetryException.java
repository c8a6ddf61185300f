/*
 * Unchecked, so it passes through the loop's methods without being declared; it carries only a
 * message.
 */
package unnamed;

/**
 * Thrown by the display to end or restart the application's loop.
 */
public final class RetryException extends RuntimeException {
	public RetryException(String message) {
		super(message);
	}
}
