/*
 * Holds the build tag, date, number and version as public static fields.
 */
package unnamed;

public final class BuildInfo {
    public static String tag = "";

    public static int buildDate = Integer.parseInt ("20110513");
    public static int buildNumber = Integer.parseInt ("1532");
    public static String version = "1.6.10";

}
