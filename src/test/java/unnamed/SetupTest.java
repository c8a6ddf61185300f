/*
 * Runs the program with user.home pointed at a fresh temporary directory, so the emulator's record
 * stores and file system start empty and belong to this run alone. The tests run in name order and
 * build on each other. Test a stores two settings, c installs a file hamper and chooses its
 * directory, and d adds foods and checks everything after a restart. Test e then deletes the file,
 * and f resets. A restart is phone.exit followed by a new Phone, which sees only what was stored,
 * so every check made after one is a check of persistence.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Setup, file hampers, reset and the data kept across starts, with the record stores and the file
 * system in a home of the test's own.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SetupTest {
	static Phone phone;
	/**
	 * This temporary home holds the emulator file system under .microemulator. Test c writes a
	 * hamper there, and e deletes it.
	 */
	static File home;

	@BeforeClass
	public static void start() throws Exception {
		home = Files.createTempDirectory("kcal").toFile();
		// Set before the first Phone is made, so that its stores and files land in the temporary
		// home.
		System.setProperty("user.home", home.getPath());
		phone = new Phone("unnamed.KCal", "file").toLicenceMenu();
	}

	private static CalorieCounter app() {
		return (CalorieCounter) phone.app;
	}

	/**
	 * choices holds one entry per choice group, by index, and a negative entry leaves that group
	 * as it is. The form then closes with answer: OK stores the choices and Back drops them.
	 */
	private static void setup(int[] choices, String answer) throws Exception {
		phone.home();
		phone.press(phone.main(), "Setup");
		phone.awaitKey("Setup");
		for (int i = 0; i < choices.length; i++) {
			if (choices[i] >= 0) {
				phone.pick(i, choices[i]);
			}
		}
		phone.press(answer);
	}

	@Test
	public void a_setupStoresWhatChangedAndBackNothing() throws Exception {
		// Group 0 is kept in setting 0 and group 2 in setting 1. Back leaves both at 0, while OK
		// stores both as 1.
		setup(new int[] { 1, -1, 1, -1 }, "Back");
		phone.awaitKey("Licence Menu");
		assertEquals(0, app().readSetting(0));
		assertEquals(0, app().readSetting(1));
		setup(new int[] { 1, -1, 1, -1 }, "OK");
		phone.awaitKey("Licence Menu");
		assertEquals(1, app().readSetting(0));
		assertEquals(1, app().readSetting(1));
		// The reopened form shows the stored choices, so it is filled from the settings.
		phone.press(phone.main(), "Setup");
		phone.awaitKey("Setup");
		assertEquals(1, ((ChoiceGroup) phone.item(0)).getSelectedIndex());
		assertEquals(1, ((ChoiceGroup) phone.item(2)).getSelectedIndex());
		phone.press("Back");
		phone.awaitKey("Licence Menu");
	}

	@Test
	public void b_unavailableHamperIsRefused() throws Exception {
		// Group 1 picks the hamper. Choice 2 is refused with an alert, and the stored choice stays
		// at 0.
		setup(new int[] { -1, 2, -1, -1 }, "OK");
		phone.awaitAlert("hamper3 not installed");
		phone.home();
		phone.press(phone.main(), "Setup");
		phone.awaitKey("Setup");
		assertEquals(0, ((ChoiceGroup) phone.item(1)).getSelectedIndex());
		phone.press("Back");
		phone.awaitKey("Licence Menu");
	}

	@Test
	public void c_fileHampersAreFoundAndReadAfterTheRestart() throws Exception {
		// This directory is the emulator's root1, so the file written here is seen by the program
		// as root1/hampers/hamper1.dat.
		File dir = new File(home, ".microemulator/filesystem/root1/hampers");
		dir.mkdirs();
		HamperStore store = new HamperStore("File Store", 0);
		store.addEncoded("KIWI", new Decimal[] { new Decimal(61), new Decimal(1), new Decimal(15),
				new Decimal(1), new Decimal(3) });
		try (FileOutputStream out = new FileOutputStream(new File(dir, "hamper1.dat"))) {
			out.write(store.toByteArray());
		}
		// Choice 2 of group 3 opens a directory browser instead of storing at once. Setting 3
		// becomes 1 only after Choose.
		setup(new int[] { -1, -1, -1, 2 }, "OK");
		phone.awaitKey("Choose Hamper Directory");
		phone.select("root1/");
		// Each listing fills in after the select, so the test waits for an entry before selecting
		// it.
		phone.await("root1 listed", () -> phone.text().contains("hampers/"));
		phone.select("hampers/");
		phone.await("hampers listed", () -> phone.text().contains("hamper1.dat"));
		phone.press("Choose");
		phone.awaitKey("Licence Menu");
		assertEquals(1, app().readSetting(3));
		// After the restart, the file hamper can only come from what was stored. It takes first
		// place in the hamper choice under its store name, File Store.
		phone.exit();
		phone = new Phone("unnamed.KCal", "file").toLicenceMenu();
		phone.press(phone.main(), "Search hamper");
		phone.awaitKey("Search hamper");
		assertEquals("File Store", ((ChoiceGroup) phone.item(4)).getString(0));
		phone.type(0, "kiwi");
		phone.pressItem("Search");
		phone.await("the file hamper searched", () -> "KIWI\n".equals(phone.text()));
	}

	/**
	 * Field 0 is the name and field 3 an amount. The command decides where the food goes: Save new
	 * food adds it to favourites and Add new to total to the consumed list.
	 */
	private static void newFood(String name, String command) throws Exception {
		phone.press("Add new food");
		phone.awaitKey("Add new food");
		phone.type(0, name);
		phone.type(3, "10");
		phone.press(command);
		// Waits only until the form has gone, whatever screen follows.
		phone.await("the new food taken", () -> !"Add new food".equals(phone.key()));
	}

	private static String list(String entry) throws Exception {
		phone.home();
		phone.press(phone.main(), entry);
		phone.awaitKey(entry);
		return phone.text();
	}

	@Test
	public void d_dataIsKeptAcrossStarts() throws Exception {
		// Opens favourites so that the Add new food command is on screen.
		list("Favourites");
		newFood("pear", "Save new food");
		newFood("plum", "Add new to total");
		phone.exit();
		phone = new Phone("unnamed.KCal", "file").toLicenceMenu();
		// Names come back upper-cased with a 4oz portion, ounces being the unit stored in test a.
		assertEquals("PEAR [4oz]\n", list("Favourites"));
		assertEquals("PLUM [4oz]\n", list("Consumed"));
		assertEquals(1, app().readSetting(0));
		assertEquals(1, app().readSetting(1));
		// The directory chosen in test c is kept and read back into PendingName at start.
		assertEquals("/root1/hampers/", PendingName.pendingName);
		// Records 1 and 4 of KCalERS hold the same bytes. Record 1 decodes to an EncryptedBlock
		// whose first plain byte is 118, and the last check requires that this byte not sit at
		// index 1 of the stored form.
		byte[] first = phone.app.readRecord("KCalERS", 1);
		assertEquals(new String(first), new String(phone.app.readRecord("KCalERS", 4)));
		Object block = new BlockSerializer().deserialize(first);
		assertEquals(118, ((byte[]) ((EncryptedBlock) block).getValue())[0]);
		assertTrue(new String(first).indexOf((char) 118) != 1);
	}

	@Test
	public void e_aHamperFileThatCannotBeOpenedIsSkippedFromThenOn() throws Exception {
		// With the file deleted, the next start cannot open it, and the hamper choice falls back
		// to Food Store. After one more start, record 6 of the app's own store reads as null.
		new File(home, ".microemulator/filesystem/root1/hampers/hamper1.dat").delete();
		phone.exit();
		phone = new Phone("unnamed.KCal", "file").toLicenceMenu();
		list("Search hamper");
		assertEquals("Food Store", ((ChoiceGroup) phone.item(4)).getString(0));
		phone.exit();
		phone = new Phone("unnamed.KCal", "file").toLicenceMenu();
		assertEquals(null, phone.app.readRecord(app().storeName, 6));
	}

	@Test
	public void f_resetAsksThenRestoresTheDefaults() throws Exception {
		// Reset asks up to three questions. No at the first changes nothing, while OK to all three
		// puts both settings back to 0 and empties favourites and the consumed list.
		phone.home();
		phone.press(phone.main(), "Reset to defaults");
		phone.await("question", () -> phone.text().startsWith("Do you want to reset all settings?"));
		phone.press("No");
		phone.awaitKey("Licence Menu");
		assertEquals(1, app().readSetting(0));
		phone.press(phone.main(), "Reset to defaults");
		phone.await("question", () -> phone.text().startsWith("Do you want to reset all settings?"));
		phone.press("OK");
		phone.await("favourites question", () -> phone.text().startsWith("Do you wish to delete all favourites?"));
		phone.press("OK");
		phone.await("totals question", () -> phone.text().startsWith("Do you wish to clear totals?"));
		phone.press("OK");
		phone.awaitKey("Licence Menu");
		assertEquals(0, app().readSetting(0));
		assertEquals(0, app().readSetting(1));
		assertEquals("0 items found", list("Favourites").trim());
		assertEquals("0 items found", list("Consumed").trim());
	}
}
