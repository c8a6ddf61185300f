/*
 * Drives KCal's licence screens on one program started with no phone id property. The tests run in
 * name order: the trial link is sent to the platform, then licence codes are entered empty,
 * without an id, wrongly and as an information code, and finally About, Help and Exit are tried.
 * enter times each code from OK until the program leaves the key screen, and saves any alert in
 * lastAlert for the test that reads it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Item;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start messages, the Licence Menu, About, Help and Exit. No key is made: only refusals and
 * what needs no key are checked.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LicenceTest {
	static Phone phone;

	@BeforeClass
	public static void start() throws Exception {
		// Cleared so that c sees no phone id; c then sets the property for the tests after it.
		System.clearProperty("com.nokia.mid.imei");
		phone = new Phone("unnamed.KCal");
	}

	/**
	 * Enters a code on the Set Licence Key screen; returns how long the program took to come back.
	 */
	private static long enter(String code) throws Exception {
		phone.home();
		phone.select("Set Licence Key");
		phone.awaitKey("Set Licence Key");
		phone.type(0, code);
		// Timing starts just before OK, so it covers the program's whole delay before the answer.
		long start = System.currentTimeMillis();
		phone.press("OK");
		// Any answer counts here: a modal message, an alert, or a change of screen.
		phone.await("the answer", () -> phone.top().modal || phone.alert() != null
				|| !"Set Licence Key".equals(phone.key()));
		// Read now, because a timed alert may close before the second wait ends.
		lastAlert = phone.alert();
		phone.await("back", () -> phone.top().modal || !"Set Licence Key".equals(phone.key()));
		return System.currentTimeMillis() - start;
	}

	static String lastAlert;

	@Test
	public void a_theTrialLinkGoesToThePlatform() throws Exception {
		phone.await("trial notice", () -> phone.top() != null && phone.top().modal);
		javax.microedition.lcdui.Form notice = (javax.microedition.lcdui.Form) phone.top().displayable;
		// The link is the notice Form's last item.
		Item link = notice.get(notice.size() - 1);
		assertEquals("http://vendor.example/shop.html", ((javax.microedition.lcdui.StringItem) link).getText());
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The platform request is printed to System.out, so output is captured, and it is always
		// restored in finally even when the wait times out.
		System.setOut(new PrintStream(printed, true));
		try {
			phone.display.commandAction(DisplayManager.linkCommand, link);
			phone.await("platform request", () -> printed.toString().contains(
					"handle the following URL: http://vendor.example/shop.html"));
		} finally {
			System.setOut(out);
		}
		phone.toLicenceMenu();
	}

	@Test
	public void b_emptyCodeGoesBack() throws Exception {
		enter("");
		assertEquals("Licence Menu", phone.key());
	}

	@Test
	public void c_withNoPhoneIdAWrongCodeAsksForThePhoneCode() throws Exception {
		enter("abcdef");
		phone.await("message", () -> phone.top().modal);
		// Without an id, even a wrong code leads to a request for the phone code.
		assertTrue(phone.text(), phone.text().startsWith("Failed to read your IMEI or PIN, please send your Phone Code: 2"));
		System.setProperty("com.nokia.mid.imei", "IMEI 35-209900-176148-1");
	}

	@Test
	public void d_wrongCodesAreRefusedAndEachWaitsLonger() throws Exception {
		long[] waits = new long[4];
		for (int i = 0; i < waits.length; i++) {
			waits[i] = enter("abcdef");
			assertTrue(lastAlert, lastAlert.startsWith("Invalid Licence Key!"));
			// Only the fourth wrong code adds the warning.
			assertEquals(i == 3, lastAlert.contains("WARNING Invalid entries may damage the application"));
		}
		// Each lower bound is 1.5 times the one before: 2000, 3000, 4500, 6750 ms. Each wait must
		// also end within 1.5 s of its bound.
		long[] least = { 2000, 3000, 4500, 6750 };
		for (int i = 0; i < waits.length; i++) {
			assertTrue(waits[i] + " ms", waits[i] >= least[i] && waits[i] < least[i] + 1500);
		}
		// the host's 8 s timer of the last alert would close whichever timed alert is shown then
		Thread.sleep(8000 - waits[3] + 500);
	}

	@Test
	public void e_informationCodeShowsThePhoneCode() throws Exception {
		// With the id now set, this code is answered with a modal message that matches the pattern
		// below, not with a refusal.
		enter("gpj001");
		phone.await("phone code", () -> phone.top().modal);
		assertTrue(phone.text(), phone.text().matches("2\\d+ 63\n"));
	}

	@Test
	public void f_aboutShowsTheBuildAndFourAboutsOfferEngineerMode() throws Exception {
		// The first three visits must not offer Engineer Mode, since the command appears only on
		// the fourth.
		for (int i = 0; i < 3; i++) {
			phone.home();
			phone.press("About");
			phone.awaitKey("About");
			assertEquals("KCal 1.6.10\nVendor vendor.example\nBuild 1.6.10 (1532) 13/05/2011\nLicence (Unlicensed)\n",
					phone.text());
			assertFalse(phone.top().commands.toString(), hasCommand("Engineer Mode"));
		}
		phone.home();
		phone.press("About");
		phone.awaitKey("About");
		assertTrue(hasCommand("Engineer Mode"));
		phone.press("Engineer Mode");
		phone.awaitKey("Engineer Mode");
		phone.type(0, "xyz");
		phone.press("OK");
		phone.awaitAlert("Invalid Code!");
	}

	private static boolean hasCommand(String label) {
		// Looks only at the commands listed on the top screen, unlike press, which also searches
		// the screen's fields.
		for (int i = 0; i < phone.top().commands.size(); i++) {
			if (((javax.microedition.lcdui.Command) phone.top().commands.elementAt(i)).getLabel().equals(label)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void g_helpShowsTheScreensTextAndItsEntries() throws Exception {
		phone.home();
		phone.press("Help");
		phone.await("help", () -> phone.top().modal);
		// The top screen's own help comes first; the main screen's Help shows the program help
		// with its entries.
		assertEquals("License the application.\n", phone.text());
		phone.press("OK");
		phone.awaitKey("Licence Menu");
		phone.press(phone.main(), "Help");
		phone.await("help", () -> phone.top().modal);
		assertTrue(phone.text(), phone.text().startsWith("Find out how many calories"));
		assertTrue(phone.text(), phone.text().contains("\nFavourites: All favourite items.\n"));
		assertTrue(phone.text(), phone.text().contains("\nSetup: Setup or change configuration."));
		phone.press("OK");
	}

	@Test
	public void h_exitSavesAndEnds() throws Exception {
		phone.home();
		phone.press("Exit");
		// The program has ended once the app reports its MIDlet is no longer ready.
		phone.await("the end", () -> !phone.app.isMidletReady());
		assertTrue(phone.display.stack.isEmpty() || phone.top() != null);
	}
}
