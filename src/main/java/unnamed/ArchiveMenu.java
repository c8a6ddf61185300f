/*
 * Lists the five archive sets, each with its store description and the text of its first record.
 * Backup or Restore of the selected set is handed to the ArchiveHost.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * The archive sets A1 to A5 with their state, to back up to or restore from.
 */
public final class ArchiveMenu extends List implements ActionHandler {
	private static final Command backupCommand = new Command("Backup", Command.SCREEN, 1);
	private static final Command restoreCommand = new Command("Restore", Command.SCREEN, 2);

	private final ArchiveHost host;

	public ArchiveMenu(ArchiveHost host, String title) {
		super(title, List.IMPLICIT);
		this.host = host;
		for (int set = 0; set < 5; ++set) {
			String name = ArchiveSetsScreen.archiveNameFor(set);
			String state;
			try {
				// Any failure to open the store marks the set missing, while a failure to read or
				// parse record 1 only marks it empty.
				RecordStore store = host.openArchiveStore(name);
				state = ArchiveSetsScreen.describeStore(store);
				try {
					state += " " + host.parseArchive(store.getRecord(1)).getText();
				} catch (Exception e) {
					state += " empty";
				}
			} catch (Exception e) {
				state = "missing, start ArchiveSets first";
			} finally {
				// Runs for every set, whether or not the open succeeded.
				host.removeArchive(name);
			}
			// formatPair builds the row text from name and state; handleCommand recovers the name
			// from it with keyPart.
			append(LicenceManager.formatPair(name, state), null);
		}
		addCommand(backupCommand);
		addCommand(restoreCommand);
		addCommand(DisplayManager.backCommand);
	}

	/**
	 * Backup and Restore work on the selected set and close the menu; Back closes it.
	 */
	public String handleCommand(MenuItem item) {
		Command command = item.command;
		if (command == backupCommand || command == restoreCommand) {
			// The second argument is true only for Backup.
			host.restoreArchive(LicenceManager.keyPart(getString(getSelectedIndex())),
					command == backupCommand);
			// Any non-null answer makes DisplayManager close the menu.
			return "Back";
		}
		return command == DisplayManager.backCommand ? "Back" : null;
	}
}
