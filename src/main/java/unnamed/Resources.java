/*
 * Holds static display text: nutrient labels, hamper names built from zero-based ids, and paired
 * help texts.
 */
package unnamed;

public final class Resources {
	/**
	 * TotalsCanvas sizes its label array from this array's length, so the number of labels shown
	 * there follows the number of entries here.
	 */
	public static final String
		LABELS[] = new String[]{"Calories (Kcal)", "Fat ", "Carb ", "Protein ", "Fibre "};
		
	/**
	 * Ids start at zero, so id 0 gives "hamper1" and id 4 gives "hamper5".
	 */
	public static String hamperName(int id) {
		return "hamper" + (1 + id);
	}
	
	/**
	 * Only the local copy of id is incremented, so next(3) returns 4 and the caller's variable
	 * keeps its old value.
	 */
	public static int next(int id) {
		return ++id;
	}
	
	/**
	 * Entries alternate between a title and the help text after it, giving 19 pairs in 38
	 * elements; a reader must keep this even-odd pairing when adding entries.
	 */
	static Object[] helpTexts = new Object[] {
		"KCal"
		, "Find out how many calories are in your favourite foods, whilst discovering your daily calorific needs. Add foods to your favourite list, and keep a daily tally of the food you eat.\n\nSimply search the database and immediately find out the calorie, fat, protein, carbohydrate and fibre content for specific weights of the food.\n\nThe Calorie Counter is designed to assist a healthy lifestyle."
		, "Setup"
		, "Setup or change configuration."
		, "Reset to defaults"
		, "Reset all configuration to the initially installed settings."
		, "Upgrade"
		, "Please visit http://vendor.example/shop/kcalupg.html for upgrade information"	
		, "Add to total"
		, "Add the values of this food item to the total counts."
		, "Add new to total"
		, "Add the values of this food item to the total counts."
		, "Show"
		, "Show the selected food item, allowing changes to portion size and values."
		, "Add new food"
		, "Create your own food item by inserting the name and nutritional information for the food into a template."
		, "Archive"
		, "Save a backup copy of your favourites, or restore from an earlier backup"
		, "Clear totals"
		, "Clear all totals and consumed items."
		, "Consumed"
		, "Items consumed since totals last cleared."
		, "Change Portion"
		, "Adjusts the portion size and all values accordingly"
		, "Change Values"
		, "Change name or one or more of the values of a food item"
		, "Favourites"
		, "All favourite items."
		, "Food Store Hamper"
		, "Choose a specific hamper"
		, "Save in favourites"
		, "Save this food item for quick use later."
		, "Save new food"
		, "Save in favourites for quick use later."
		, "Search hamper"
		, "Allows you to search the selected hamper for desired food,\tusing either the whole or partial name"
		, "Use File Hampers"
		, "Allows application to search the file system for food hampers. Find Hampers is used to locate the hamper(s) in the file system."
	};
	
}
