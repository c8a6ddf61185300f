/*
 * Lists the file system roots, or a directory's entries, in an IMPLICIT List. Selecting an entry
 * ending in '/' descends into it, and '..' climbs up. Choose records the listed directory and the
 * entry names that match the filter's suffix, then closes the screen. The caller reads them
 * afterwards with getPath and getSelectedKeys, both null if the screen was cancelled.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

/**
 * Browses the file system from its roots for the directory that holds the hamper files.
 */
public final class HamperDirBrowser extends List implements ActionHandler {
	private static final Command chooseCommand = new Command("Choose", Command.SCREEN, 1);
	private static final String UP = "..";

	private final String filter;
	/** The directory listed, without file:// and ending in '/'; null for the roots. */
	private String directory;
	private String path;
	private Vector keys;

	public HamperDirBrowser(CalorieCounter owner, String start, String filter) throws Exception {
		super("", List.IMPLICIT);
		this.filter = filter;
		list(start);
		addCommand(chooseCommand);
		addCommand(DisplayManager.backCommand);
	}

	private void list(String dir) throws Exception {
		deleteAll();
		directory = dir;
		Enumeration entries;
		if (dir == null) {
			entries = FileSystemRegistry.listRoots();
		} else {
			// '..' heads every directory listing except the roots, so there is nothing above a
			// root list.
			append(UP, null);
			// dir always starts with '/', because roots are entered under one, so the URL has
			// three slashes after file:.
			FileConnection connection = (FileConnection) Connector.open("file://" + dir, Connector.READ);
			try {
				entries = connection.list();
			} finally {
				connection.close();
			}
		}
		while (entries.hasMoreElements()) {
			append((String) entries.nextElement(), null);
		}
	}

	/**
	 * Select opens a directory or goes up; Choose takes the directory listed, and Back cancels.
	 */
	public String handleCommand(MenuItem item) {
		try {
			Command command = item.command;
			if (command == List.SELECT_COMMAND && getSelectedIndex() >= 0) {
				String entry = getString(getSelectedIndex());
				if (entry == UP) {
					// The search starts at length - 2 to skip the trailing slash. For /e:/photos/
					// it finds index 3 and gives /e:/. At a root such as /e:/ it finds 0, which is
					// not above 0, so the roots are listed again.
					int slash = directory.lastIndexOf('/', directory.length() - 2);
					list(slash > 0 ? directory.substring(0, slash + 1) : null);
				} else if (entry.endsWith("/")) {
					// Roots from listRoots carry no leading slash, so one is prefixed: root1/
					// becomes /root1/.
					list((directory == null ? "/" : directory) + entry);
				}
			} else if (command == chooseCommand && directory != null) {
				keys = new Vector();
				// The suffix is everything after the first '*': *.txt gives .txt, and with no '*',
				// indexOf gives -1 and the whole filter is the suffix.
				String suffix = filter.substring(filter.indexOf('*') + 1);
				for (int i = 0; i < size(); i++) {
					String entry = getString(i);
					// Entries ending in '/' are directories and are never selected.
					if (entry.endsWith(suffix) && !entry.endsWith("/")) {
						keys.addElement(entry);
					}
				}
				path = directory;
				return "Back";
			} else if (command == DisplayManager.backCommand) {
				return "Back";
			}
			return null;
		} catch (final Throwable thrown) {
			// rethrow lets checked exceptions from list and Connector leave handleCommand, which
			// declares none.
			throw rethrow(thrown);
		}
	}

	/**
	 * The chosen directory, without file:// and ending in '/'; null when cancelled.
	 */
	public String getPath() {
		return path;
	}

	public Vector getSelectedKeys() {
		return keys;
	}

	// Rethrows any throwable, checked ones too, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
