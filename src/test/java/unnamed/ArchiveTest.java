/*
 * Runs KCal and ArchiveSets in turn over "file" record stores kept in a fresh temporary home, so
 * each start sees what the other program left. The tests run in name order and each builds on the
 * state left by the one before: KCal finds no sets, ArchiveSets creates them, KCal backs up to A2
 * and restores from it, then ArchiveSets clears A2 and finally lists no sets at all. The helpers
 * always go back to the Licence Menu through Phone.home before they open a screen, so each step
 * starts from the same place.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * ArchiveSets and KCal's backup and restore, each from its own start, over the record stores the
 * two programs share.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArchiveTest {
	static Phone phone;

	@BeforeClass
	public static void home() throws Exception {
		// A new temporary directory on every run means the file stores start empty and no earlier
		// run can leak sets into the first test.
		File home = Files.createTempDirectory("archive").toFile();
		System.setProperty("user.home", home.getPath());
	}

	private static void start(String program) throws Exception {
		// The running program is ended first, so only one program uses the shared stores when the
		// next one starts.
		if (phone != null) {
			phone.exit();
		}
		phone = new Phone(program, "file").toLicenceMenu();
	}

	/**
	 * Opens the main screen's command with this label and returns the text of the screen it leads
	 * to, whose key carries the same label.
	 */
	private static String open(String entry) throws Exception {
		phone.home();
		phone.press(phone.main(), entry);
		phone.awaitKey(entry);
		return phone.text();
	}

	private static String archiveMenu() throws Exception {
		// The Archive command sits on the Favourites screen and leads to the screen keyed "(Main
		// Menu)".
		open("Favourites");
		phone.press("Archive");
		phone.awaitKey("(Main Menu)");
		return phone.text();
	}

	private static String details(String set) throws Exception {
		open("Sets");
		phone.select(set);
		phone.awaitKey("Archive Set Details");
		return phone.text();
	}

	@Test
	public void a_setsMissingUntilArchiveSetsStartsAreReported() throws Exception {
		start("unnamed.KCal");
		open("Favourites");
		phone.press("Add new food");
		phone.awaitKey("Add new food");
		phone.type(0, "fig");
		phone.press("Save new food");
		phone.awaitKey("Favourites");
		// A food is saved first so there is something to archive. The 37 characters compared are
		// exactly the expected line: 36 characters of text plus its newline.
		assertEquals("A1: missing, start ArchiveSets first\n", archiveMenu().substring(0, 37));
		phone.press("Back");
	}

	@Test
	public void b_archiveSetsCreatesTheSetsAndShowsTheirDetails() throws Exception {
		start("unnamed.ArchiveSets");
		String sets = open("Sets");
		// Five lines, each a set name and a date with time, none of them preceded or followed by
		// anything else.
		assertTrue(sets, sets.matches("(A[1-5]: \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d\n){5}"));
		phone.press("Help");
		phone.await("help", () -> phone.top().modal);
		// The help text comes from MessageTable's entries: the first text alone, then each later
		// entry as title, colon, text.
		assertTrue(phone.text(), phone.text().startsWith("The archive sets, with the date each was last modified.\n"
				+ "Archive Set Details: The name,"));
		assertTrue(phone.text(), phone.text().contains("\nClear Archive Set: Empties the selected archive set"));
		phone.press("OK");
		String details = details("A2");
		// A2 has just been created, so its stored set name is empty and its size is shown in
		// bytes.
		assertTrue(details, details.matches("Name A2\nArchive Set \nLast modified \\d\\d/.*\nSize \\d+b\n"));
	}

	@Test
	public void c_backupInKCalShowsInArchiveSetsDetails() throws Exception {
		start("unnamed.KCal");
		assertTrue(archiveMenu().startsWith("A1: "));
		phone.choose("A2");
		phone.press("Backup");
		phone.awaitKey("Licence Menu");
		// The stored set name "KCal Favourites" then shows in KCal's own archive menu as well as
		// in the details in ArchiveSets.
		assertTrue(archiveMenu(), phone.text().contains("A2: ") && phone.text().contains("KCal Favourites"));
		start("unnamed.ArchiveSets");
		assertTrue(details("A2").startsWith("Name A2\nArchive Set KCal Favourites\n"));
	}

	@Test
	public void d_restoreAsksThenBringsTheFavouritesBack() throws Exception {
		start("unnamed.KCal");
		open("Favourites");
		phone.press("Delete All");
		phone.await("question", () -> phone.top().modal);
		phone.press("OK");
		// Favourites are emptied so that a restore can be seen to bring them back.
		assertEquals("0 items found", open("Favourites").trim());
		archiveMenu();
		phone.choose("A3");
		phone.press("Restore");
		// A3 was never backed up, so the restore is expected to fail with the record store's
		// exception shown in an alert.
		phone.awaitAlert("javax.microedition.rms.InvalidRecordIDException");
		phone.choose("A2");
		phone.press("Restore");
		phone.await("question", () -> phone.top().modal);
		assertTrue(phone.text(), phone.text().startsWith("Restore favourites from A2, "));
		phone.press("OK");
		phone.awaitKey("Licence Menu");
		assertEquals("FIG [100g]\n", open("Favourites"));
		// A second start proves that the restored favourite was written to the store and not only
		// held in memory.
		start("unnamed.KCal");
		assertEquals("FIG [100g]\n", open("Favourites"));
	}

	@Test
	public void e_clearArchiveSetAsksThenEmptiesTheSet() throws Exception {
		start("unnamed.ArchiveSets");
		open("Sets");
		phone.choose("A2");
		phone.press("Clear Archive Set");
		phone.await("question", () -> phone.top().modal);
		assertEquals("Do you want to clear A2?\n", phone.text());
		// Answering No must leave the set as it was, which the details then confirm.
		phone.press("No");
		assertTrue(details("A2").startsWith("Name A2\nArchive Set KCal Favourites\n"));
		open("Sets");
		phone.choose("A2");
		phone.press("Clear Archive Set");
		phone.await("question", () -> phone.top().modal);
		phone.press("OK");
		phone.awaitAlert("A2 cleared");
		// After clearing, the set itself remains but its stored name is empty again.
		assertTrue(details("A2").startsWith("Name A2\nArchive Set \n"));
	}

	@Test
	public void f_withNoSetToSelectTheUserIsTold() throws Exception {
		// The stores are deleted under the ArchiveSets program left running by the previous test,
		// so its Sets list comes up empty.
		for (int set = 1; set <= 5; set++) {
			javax.microedition.rms.RecordStore.deleteRecordStore("A" + set);
		}
		assertEquals("", open("Sets"));
		phone.press("Archive Set Details");
		phone.awaitAlert("No selection");
		// The refused command leaves the user on Sets, not on a details screen.
		assertEquals("Sets", phone.key());
	}
}
