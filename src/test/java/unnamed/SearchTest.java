/*
 * Drives the running program through a Phone opened at the licence menu, searching the bundled
 * hamper and opening a food item from the results. The tests run in name order and share one
 * static phone, so each test starts from whatever screen the last one left and returns home first.
 * search fills the Search hamper form and presses Search, and results waits until either a result
 * list or the zero count is showing. Settings written by one test stay for the next: b stores
 * whole words, and g stores ounces. The last test builds hamper stores in memory and searches them
 * directly, without the screens.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Search hamper and the food item, from the main menu of the running program.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SearchTest {
	/**
	 * Made once in start and never replaced, so every test drives the same running program.
	 */
	static Phone phone;

	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.toLicenceMenu("unnamed.KCal");
	}

	/**
	 * Form items are addressed by index: 0 is the query, 3 the search type and 4 the hamper.
	 * searchType 0 matches part words and 1 matches whole words, as tests a and b show.
	 */
	private static void search(String query, int searchType, int hamper) throws Exception {
		phone.home();
		phone.press(phone.main(), "Search hamper");
		phone.awaitKey("Search hamper");
		phone.type(0, query);
		phone.pick(3, searchType);
		phone.pick(4, hamper);
		phone.pressItem("Search");
	}

	private static String results() throws Exception {
		// Both end states are accepted. Matches put a List on top, while no match leaves a form
		// item reading 0 items found, which test d relies on.
		phone.await("results", () -> phone.top().displayable instanceof List
				|| "0 items found".equals(phone.top().item.content));
		return phone.text();
	}

	@Test
	public void a_partWordsFindsInsideWordsSortedByName() throws Exception {
		search("apple", 0, 0);
		// The count is caught while the search is still running, which is why the title is still
		// Searching... at this point.
		phone.await("the running count", () -> phone.text().contains("3 items found"));
		assertEquals("Searching...", phone.top().displayable.getTitle());
		// The sort uses plain character order: APPLE PIE comes before APPLE, RAW because a space
		// sorts below a comma. PINEAPPLE appears only because part-word matching is on.
		assertEquals("APPLE PIE\nAPPLE, RAW\nPINEAPPLE\n", results());
		// Setting 1 keeps the search type, and part words leave it at 0.
		assertEquals(0, ((CalorieCounter) phone.app).readSetting(1));
	}

	@Test
	public void b_wholeWordsSkipsLongerWordsAndIsKept() throws Exception {
		search("apple", 1, 0);
		assertEquals("APPLE PIE\nAPPLE, RAW\n", results());
		// Whole words are stored as 1 and stay in setting 1 for the tests that follow.
		assertEquals(1, ((CalorieCounter) phone.app).readSetting(1));
	}

	@Test
	public void c_moreThanTenPage() throws Exception {
		search("e", 0, 0);
		results();
		// Pages hold ten results: the 14 matches for e show as 1-10 / 14, with Next closing the
		// first page.
		assertEquals("1-10 / 14", phone.key());
		assertTrue(phone.text().endsWith("..Next\n"));
		phone.press("Next");
		phone.awaitKey("11-14 / 14");
		// Takes the last line of the page: the backward search starts before the trailing newline,
		// so the substring begins just after the newline before it.
		assertEquals("RICE, WHITE, BOILED\n", phone.text().substring(phone.text().lastIndexOf("\n", phone.text().length() - 2) + 1));
		phone.press("Previous");
		phone.awaitKey("1-10 / 14");
	}

	@Test
	public void d_noMatchAndEmptyQuery() throws Exception {
		search("xyz", 0, 0);
		assertEquals("0 items found", results().trim());
		// A blank query starts no search, so there is no screen to wait for. A fixed pause gives
		// any change time to show before the check that the form is still on top.
		search("  ", 0, 0);
		Thread.sleep(700);
		assertEquals("Search hamper", phone.key());
	}

	@Test
	public void e_hamperNotInstalledIsRefused() throws Exception {
		// Hamper 1 is listed but not installed. Picking it sends the choice back to 0 and marks
		// that entry not installed.
		search("apple", 0, 1);
		ChoiceGroup hampers = (ChoiceGroup) phone.item(4);
		phone.await("fall back", () -> hampers.getSelectedIndex() == 0);
		assertTrue(hampers.getString(1), hampers.getString(1).endsWith("not installed"));
		Thread.sleep(700);
		assertEquals("Search hamper", phone.key());
	}

	/**
	 * Whole words keep the list short. Selecting APPLE, RAW opens its Food Item form, with the
	 * portion gauge as item 0.
	 */
	private static void appleFoodItem() throws Exception {
		search("apple", 1, 0);
		results();
		phone.select("APPLE, RAW");
		phone.awaitKey("Food Item");
	}

	@Test
	public void f_foodItemFollowsThePortionGaugeAndSavesInFavourites() throws Exception {
		appleFoodItem();
		Gauge gauge = (Gauge) phone.item(0);
		assertEquals("Portion Size [100g]", gauge.getLabel());
		assertTrue(phone.text(), phone.text().contains("Calories (Kcal) 52"));
		// The gauge counts 10g steps, so 20 means 200g. That doubles the 52 kcal per 100g to 104.
		gauge.setValue(20);
		// Setting the value does not notify the form by itself, so change delivers the item event.
		phone.change(gauge);
		phone.await("200g", () -> phone.text().contains("Calories (Kcal) 104")
				&& phone.text().contains("Fibre (g) 4.8"));
		phone.press("Done");
		phone.await("question", () -> phone.top().modal);
		// The bundled hamper cannot take changes, so Done asks where to keep the new portion
		// instead.
		assertTrue(phone.text().startsWith("Changes can not be saved to this hamper."));
		phone.press("Save in favourites");
		phone.await("food item closed", () -> phone.top().displayable instanceof List);
		phone.press(phone.main(), "Favourites");
		phone.awaitKey("Favourites");
		assertEquals("APPLE, RAW [200g]\n", phone.text());
	}

	@Test
	public void g_changePortionToOuncesRescalesTheValues() throws Exception {
		appleFoodItem();
		phone.press("Change Portion");
		phone.awaitKey("Change Portion");
		// Choice 1 is ounces and field 2 the amount. 8oz is 8 × 28.35 = 226.8g, and at 52 kcal per
		// 100g that is 117.9, shown as 118.
		phone.pick(1, 1);
		phone.type(2, "8");
		phone.press("Done");
		phone.awaitKey("Food Item");
		phone.await("8oz", () -> phone.text().contains("Calories (Kcal) 118"));
		assertEquals("Portion Size [8oz]", phone.item(0).getLabel());
		assertEquals(1, ((CalorieCounter) phone.app).readSetting(0));
	}

	/**
	 * startSearch returns before the results exist, so the poll waits until getResults is no
	 * longer null.
	 */
	private static Vector searchStore(HamperStore store, String query, boolean partWords) throws Exception {
		store.startSearch(query, partWords, null);
		phone.await("search of " + query, () -> store.getResults() != null);
		return store.getResults();
	}

	@Test
	public void h_bothHamperFormsAreSearchedAndFound() throws Exception {
		HamperStore names = new HamperStore("Test", 0);
		String[] foods = { "APPLE, RAW", "PINEAPPLE", "APPLE PIE" };
		for (int i = 0; i < foods.length; i++) {
			names.addEncoded(foods[i], new Decimal[] { new Decimal(50 + i), new Decimal(1),
					new Decimal(2), new Decimal(3), new Decimal("0.5") });
		}
		byte[] inMemory = names.toByteArray();
		// Setting fileName before the second toByteArray gives the file form of the same hamper.
		// Both forms must search and decode alike.
		names.fileName = "names.dat";
		byte[] inFile = names.toByteArray();
		for (byte[] bytes : new byte[][] { inMemory, inFile }) {
			HamperStore store = HamperStore.fromBytes(phone.app, 0, bytes);
			assertEquals("[APPLE PIE, APPLE, RAW]", searchStore(store, "apple", false).toString());
			assertEquals("[APPLE PIE, APPLE, RAW, PINEAPPLE]", searchStore(store, "apple", true).toString());
			// The query is matched as written: pie apple finds nothing, even though both words
			// occur in APPLE PIE.
			assertEquals("[]", searchStore(store, "pie apple", true).toString());
			// find runs on a store that has never searched, so the lookup does not depend on
			// anything a search leaves behind.
			HamperStore fresh = HamperStore.fromBytes(phone.app, 0, bytes);
			Decimal[] values = new PackedValues(fresh.find("PINEAPPLE")).toValues();
			// PINEAPPLE was added second, so its first value is 50 + 1.
			assertEquals("51", values[0].format(0));
			assertEquals("0.5", values[4].format(1));
		}
	}
}
