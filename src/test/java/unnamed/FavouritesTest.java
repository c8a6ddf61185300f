/*
 * Works KCal's favourites, new foods and consumed totals through one program started on memory
 * stores, so the list begins empty. The tests run in name order and share that state: a saves
 * TOAST, b is refused twice, c adds two items to the total, d renames the favourite, e deletes all
 * favourites, f clears the totals, and g fills both lists up to the trial limit. Each test returns
 * to the Licence Menu through Phone.home and opens a main screen command from there.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Favourites, new foods, the consumed items and totals, from the main menu of the running program.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FavouritesTest {
	static Phone phone;

	@BeforeClass
	public static void start() throws Exception {
		// Answers every start message, so each test begins at the Licence Menu.
		phone = Phone.toLicenceMenu("unnamed.KCal");
	}

	private static void open(String entry) throws Exception {
		phone.home();
		phone.press(phone.main(), entry);
		phone.awaitKey(entry);
	}

	/**
	 * Fills the new food form: name, portion in grams, then the values for that portion.
	 */
	private static void newFood(String name, String portion, String... values) throws Exception {
		phone.press("Add new food");
		phone.awaitKey("Add new food");
		// The name is item 0 and the portion item 2; item 1 is never typed into.
		phone.type(0, name);
		phone.type(2, portion);
		// Values start at item 3, so newFood("toast", "50", "150", "2.5") puts 150 in item 3 and
		// 2.5 in item 4, which Food Item then shows as calories and fat.
		for (int i = 0; i < values.length; i++) {
			phone.type(3 + i, values[i]);
		}
	}

	private static void searchFavourites(String query) throws Exception {
		phone.press("Search favourites");
		phone.awaitKey("Search favourites");
		phone.type(0, query);
		phone.pressItem("Search");
		// The results are ready once the top screen is a List and no longer the search Form.
		phone.await("found", () -> phone.top().displayable instanceof javax.microedition.lcdui.List);
	}

	private static String[] totals() throws Exception {
		// A fresh TotalsCanvas is built from the current data, and its private values are read by
		// reflection: calories with no decimals and fat with one.
		TotalsCanvas canvas = (TotalsCanvas) ((CalorieCounter) phone.app).createDisplayable();
		Field field = TotalsCanvas.class.getDeclaredField("values");
		field.setAccessible(true);
		Decimal[] values = (Decimal[]) field.get(canvas);
		return new String[] { values[0].format(0), values[1].format(1) };
	}

	@Test
	public void a_newFoodIsSavedInFavouritesWithItsPortion() throws Exception {
		open("Favourites");
		assertEquals("0 items found", phone.text().trim());
		newFood("toast", "50", "150", "2.5");
		phone.press("Save new food");
		phone.awaitKey("Favourites");
		open("Favourites");
		assertEquals("TOAST [50g]\n", phone.text());
		searchFavourites("toa");
		// A name prefix is enough for the search to find the saved food.
		assertEquals("TOAST [50g]\n", phone.text());
		phone.select("TOAST [50g]");
		phone.awaitKey("Food Item");
		assertTrue(phone.text(), phone.text().contains("Calories (Kcal) 150\nFat (g) 2.5"));
	}

	@Test
	public void b_blankNameAndTooHighValueAreRefused() throws Exception {
		open("Favourites");
		newFood("  ", "100", "10");
		phone.press("Save new food");
		phone.awaitAlert("Name can not be blank");
		phone.type(0, "lard");
		// The name is fixed first, so the second refusal can only come from the value.
		phone.type(3, "20000");
		phone.press("Save new food");
		phone.awaitAlert("20000 is too high");
		assertEquals("Add new food", phone.key());
		open("Favourites");
		// Neither refused food reached the list.
		assertEquals("TOAST [50g]\n", phone.text());
	}

	@Test
	public void c_addedToTotalInOrderAndSummedByPortion() throws Exception {
		open("Favourites");
		phone.select("TOAST [50g]");
		phone.awaitKey("Food Item");
		phone.pressItem("Add to total");
		phone.awaitKey("Favourites");
		newFood("jam", "20", "50");
		// This command adds a food that is not yet a favourite straight to the total.
		phone.press("Add new to total");
		phone.awaitKey("Favourites");
		open("Consumed");
		assertEquals("TOAST [50g]\nJAM [20g]\n", phone.text());
		// The values are totals for the entered portion and are summed without scaling: 150 + 50 =
		// 200 calories, and 2.5 + 0 = 2.5 g fat, since jam was given no fat.
		assertEquals("[200, 2.5]", java.util.Arrays.asList(totals()).toString());
		phone.choose("JAM [20g]");
		phone.press("Delete");
		phone.await("deleted", () -> phone.text().equals("TOAST [50g]\n"));
		// Deleting jam takes its 50 off again: 200 - 50 = 150.
		assertEquals("[150, 2.5]", java.util.Arrays.asList(totals()).toString());
	}

	@Test
	public void d_changedFavouriteAsksAndItsNewNameReplacesTheOld() throws Exception {
		open("Favourites");
		phone.select("TOAST [50g]");
		phone.awaitKey("Food Item");
		phone.press("Change Values");
		phone.awaitKey("Change Values");
		phone.type(0, "brown toast");
		phone.type(3, "160");
		phone.press("Done");
		phone.awaitKey("Food Item");
		phone.press("Done");
		phone.await("question", () -> phone.top().modal);
		// Names are shown in upper case with the portion in brackets, here on the saved item's new
		// name.
		assertEquals("Save changes to BROWN TOAST [50g]?\n", phone.text());
		phone.press("Yes");
		phone.awaitKey("Favourites");
		open("Favourites");
		assertEquals("BROWN TOAST [50g]\n", phone.text());
		phone.select("BROWN TOAST");
		phone.awaitKey("Food Item");
		assertTrue(phone.text(), phone.text().contains("Calories (Kcal) 160"));
	}

	@Test
	public void e_deleteAllAsksFirst() throws Exception {
		open("Favourites");
		phone.press("Delete All");
		phone.await("question", () -> phone.top().modal);
		assertEquals("Do you wish to delete all favourites?\n", phone.text());
		phone.press("No");
		// After No, the program goes back to the Licence Menu instead of staying on Favourites.
		phone.awaitKey("Licence Menu");
		open("Favourites");
		assertEquals("BROWN TOAST [50g]\n", phone.text());
		searchFavourites("brown");
		open("Favourites");
		phone.press("Delete All");
		phone.await("question", () -> phone.top().modal);
		phone.press("OK");
		open("Favourites");
		assertEquals("0 items found", phone.text().trim());
		// the same food, found by the search before, is saved again
		newFood("brown toast", "50", "160");
		phone.press("Save new food");
		phone.awaitKey("Favourites");
		open("Favourites");
		assertEquals("BROWN TOAST [50g]\n", phone.text());
		// Favourites are emptied again so that g starts from none.
		phone.press("Delete All");
		phone.await("question", () -> phone.top().modal);
		phone.press("OK");
	}

	@Test
	public void f_clearTotalsAsksFirst() throws Exception {
		phone.home();
		phone.press(phone.main(), "Clear totals");
		phone.await("question", () -> phone.top().modal);
		phone.press("No");
		open("Consumed");
		// The consumed entry keeps the name it had when it was added, TOAST, despite the rename in
		// d.
		assertEquals("TOAST [50g]\n", phone.text());
		phone.home();
		phone.press(phone.main(), "Clear totals");
		phone.await("question", () -> phone.top().modal);
		phone.press("OK");
		open("Consumed");
		assertEquals("0 items found", phone.text().trim());
	}

	@Test
	public void g_trialAllowsTenFavouritesAndTenConsumed() throws Exception {
		open("Favourites");
		// Ten saves succeed on an empty list, and the eleventh is refused.
		for (int i = 0; i < 10; i++) {
			newFood("food " + i, "100", "1");
			phone.press("Save new food");
			phone.awaitKey("Favourites");
		}
		newFood("food 10", "100", "1");
		phone.press("Save new food");
		phone.awaitAlert("No more items allowed during trial");
		open("Favourites");
		// The list ends with FOOD 9, so the refused food 10 was never added.
		assertEquals("FOOD 9 [100g]\n", phone.text().substring(phone.text().indexOf("FOOD 9")));
		// With favourites full, nine new foods still go straight to the total, and the tenth is
		// refused.
		for (int i = 0; i < 9; i++) {
			newFood("snack " + i, "100", "1");
			phone.press("Add new to total");
			phone.awaitKey("Favourites");
		}
		newFood("snack 9", "100", "1");
		phone.press("Add new to total");
		phone.awaitAlert("No more items allowed during trial");
	}
}
