/*
 * Builds the items of the About screen. The version and vendor come from the suite's attributes,
 * falling back to BuildInfo and the LicenceManager. Then come the build line, the licence text,
 * and one unlabelled item per line from addLicensedUntil. getBuildDate turns the yyyymmdd build
 * number into a Date for the build line.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * The items of the About screen.
 */
public final class AboutItems {
	private final LicenceManager manager;
	/** MIDlet-Name, MIDlet-Version and MIDlet-Vendor, null where not given. */
	private final String[] appInfo;

	public AboutItems(LicenceManager manager, String[] appInfo) {
		this.manager = manager;
		this.appInfo = appInfo;
	}

	public Item[] buildItems() {
		// appInfo holds the version at index 1 and the vendor at index 2; a suite that gives
		// neither still gets a value for each.
		String version = appInfo[1] != null ? appInfo[1] : BuildInfo.version;
		String vendor = appInfo[2] != null ? appInfo[2] : manager.getVendorName();
		Vector info = new Vector();
		info.addElement(new StringItem(manager.getName(), version + "\n"));
		info.addElement(new StringItem("Vendor", vendor + "\n"));
		// Only the first ten characters of the formatted build date are shown.
		info.addElement(new StringItem("Build", BuildInfo.version + " (" + BuildInfo.buildNumber
				+ ") " + LicenceManager.formatDate(getBuildDate()).substring(0, 10) + "\n"));
		info.addElement(new StringItem("Licence", manager.describe(false)));
		Vector until = new Vector();
		// addLicensedUntil fills the vector with Strings, and each becomes its own item with no
		// label.
		manager.addLicensedUntil(until);
		for (int i = 0; i < until.size(); i++) {
			info.addElement(new StringItem(null, (String) until.elementAt(i)));
		}
		Item[] items = new Item[info.size()];
		info.copyInto(items);
		return items;
	}

	/**
	 * BuildInfo.buildDate, yyyymmdd, as a Date.
	 */
	public static Date getBuildDate() {
		int date = BuildInfo.buildDate;
		Calendar calendar = Calendar.getInstance();
		// Starting from the epoch instant rather than now gives every call the same time of day,
		// so only the three date fields set below differ.
		calendar.setTime(new Date(0));
		calendar.set(Calendar.YEAR, date / 10000);
		// date / 100 % 100 takes the mm digits; Calendar counts months from 0, hence the - 1, so
		// mm 12 becomes 11.
		calendar.set(Calendar.MONTH, date / 100 % 100 - 1);
		calendar.set(Calendar.DAY_OF_MONTH, date % 100);
		return calendar.getTime();
	}
}
