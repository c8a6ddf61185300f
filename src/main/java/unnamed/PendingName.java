/*
 * Holds a single package-wide static name, null until assigned.
 */
package unnamed;

public final class PendingName {
	static String pendingName = null;
}
