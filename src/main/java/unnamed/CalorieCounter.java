/*
 * Runs the screens and storage of a calorie counter on a MIDP device, where foods sit in hamper
 * stores whose values are kept per 100 units of weight and scaled to a portion when shown.
 * Favourites, consumed items, daily totals, the chosen hamper directory and the '|'-joined file
 * hamper keys are read from records 2 to 6 in onReady and written back in onSave. prepareScreen
 * builds the content of each screen from its menu key, and handleCommand reacts to commands and
 * returns the name of the next screen to show. The constructor must run before onReset, because it
 * fills optionGroups. prepareFoodItem must run before updatePortion, because it creates the gauge,
 * the name item and the detail item array that updatePortion writes into.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import app.StoredText;

public final class CalorieCounter 
        extends BaseLicenceManager
		implements ActionHandler, ArchiveHost
{
    /**
     * Sets each option slot back to its minimum value, then empties favourites and totals and
     * forgets the chosen hamper directory; either clear step asks the user first when its store is
     * not empty.
     */
    protected final void onReset()
    {
        super.onReset();

        // Replaces the buffer inherited from the base class with a fresh 100-byte array.
        dataBuffer = new byte[100];

        // Set default values
        for (int i=0; i<optionGroups.length; ++i)
        {
            final ItemSlot item = optionGroups[i];
            // The slot's index is the setting number read elsewhere: 0 portion measure, 1 search
            // type, 2 hamper, 3 file hampers.
            defineSetting(item.index, item.span, item.min);
        }

        clearFavourites();
        clearTotals();
        PendingName.pendingName = null;
    }
	
	private final static Font captionFont =
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
    private final static Command selectCommand = 
        new Command("Select", Command.ITEM, 0);
    
    private final static Command changeValuesCommand = 
        new Command("Change Values", Command.ITEM, 0);
       
    private final static Command searchCommand = 
        new Command("Search", Command.SCREEN, 3);
    
    private final static Command addToTotalCommand = 
        new Command("Add to total", Command.ITEM, 0);
    
	/**
	 * Creates the totals canvas on first use, then recomputes every total from scratch by summing
	 * all consumed entries, each scaled from its per-100 values to the portion held in brackets in
	 * its name.
	 */
	protected final Displayable createDisplayable()
	{
		if (totalsCanvas == null)
		{
			totalsCanvas = new TotalsCanvas(this);
			totalsCanvas.setTitle(getName());
		}
		
		// The sum starts from zero on each call, so removing a consumed entry is reflected the
		// next time the canvas is shown.
		final Decimal[] values = PackedValues.zeroValues();
        
        final Decimal percent = new Decimal(100);
        
		for (int i=0; i<consumedHamper.size(); ++i)
		{
			final byte[] bytes = (byte[])consumedHamper.elementAt(i);
			final String shortName = PackedValues.stringFrom(bytes);
			final Decimal[] storedValues = new PackedValues(bytes).toValues();
			// A name without a bracketed portion falls back to 100 grams, so the stored per-100
			// values are added unchanged.
			final Weight portion = parsePortion(shortName); 
			final Decimal quantity = portion.toQuantity();
			
            for (int j=0; j<storedValues.length; ++j)
            {
                // amount = quantity * storedValues / 100
                final Decimal amount = quantity.copy();
                amount.multiply(storedValues[j]);
                amount.divide(percent);
                values[j].add(amount);
            }
		}		
		
		totalsCanvas.setValues(values);
		return totalsCanvas;
	}

	/**
	 * Each record is loaded in its own try, so one missing or unreadable record falls back to its
	 * empty default without affecting the others: record 2 favourites, 3 daily totals, 4 consumed,
	 * 5 hamper directory, 6 file hamper keys.
	 */
	protected final void onReady()
	{
		super.onReady();
		
		final BlockSerializer serializer = new BlockSerializer();
        try
        {
        	favouritesHamper = HamperStore.fromBytes(this, 
        			-2, readRecord(storeName, 2));
        }
        catch (final Exception ioe)
        {
        	// Uses the same id, -2, that fromBytes received, so a fresh store matches one that was
        	// loaded.
        	favouritesHamper = new HamperStore("Fav", -2);
        }

        try
        {
        	serializer.setInputBytes(readRecord(storeName, 3));
        	dailyTotals = serializer.readIntArray();
        }
        catch (final Exception ioe)
        {
        	clearTotals();
        }

        try
        {
        	consumedHamper = HamperStore.fromBytes(this, 
        			-3, readRecord(storeName, 4));
        }
        catch (final Exception ioe)
        {
        	consumedHamper = new HamperStore("Con", -3);
        }
        
        try
        {
        	PendingName.pendingName = new String(readRecord(storeName, 5));
        }
        catch (final Exception ioe)
        {
        	PendingName.pendingName = null;
        }
        
        try
        {
            byte[] keyBytes = readRecord(storeName, 6);
            // Record 6 holds file names joined by '|', as written by onSave.
            Vector keyList = new SplitVector(new String(keyBytes), '|');
            // If record 6 is absent, hamperKeyMap stays empty as the constructor left it, and
            // openHamperFile then opens no files.
            setFavouriteKeys(keyList);
        }
        catch (final Exception ioe)
        {
        }
	}
	
	/**
	 * Writes the hamper stores only when they are marked dirty and clears the mark afterwards; the
	 * totals, the directory and the key list are written every time. Any failure leaves through
	 * rethrow without being declared.
	 */
	protected final void onSave()
	{
		super.onSave();
	  try
	  {
		if (favouritesHamper != null && favouritesHamper.isDirty())
		{
			final byte[] fb = favouritesHamper.toByteArray();
			writeRecord(storeName, 2, fb);
			favouritesHamper.setDirty(false);
		}

		{
			BlockSerializer serializer = new BlockSerializer();
			{
				serializer.resetOutput(null);
				serializer.writeIntArray(dailyTotals);
			}
			final byte[] bytes = serializer.toByteArray();
			writeRecord(storeName, 3, bytes);
		}

		if (consumedHamper != null && consumedHamper.isDirty())			
		{
			final byte[] cb = consumedHamper.toByteArray();
			writeRecord(storeName, 4, cb);
			consumedHamper.setDirty(false);
		}	
	
		{
			final byte[] pendingBytes = 
				(PendingName.pendingName == null ? null : PendingName.pendingName.getBytes());
			// Passes null when no directory has been chosen.
			writeRecord(storeName, 5, pendingBytes);
		}
		
		{
			// Collects only keys mapped to includedMarker, so files that failed to open
			// (failedMarker) are dropped from the saved list and are not tried again after a
			// restart.
			Vector v = new SplitVector("", '|');
			for (Enumeration en = hamperKeyMap.keys(); en.hasMoreElements(); )
			{
				String key = (String)en.nextElement();
				
				if (hamperKeyMap.get(key) == includedMarker)
				{
					v.addElement(key);
				}	
			}
			
			// keys joined with '|'
			StringBuffer joined = new StringBuffer();
			for (int i=0; i<v.size(); ++i)
			{
				if (i > 0)
				{
					joined.append('|');
				}
				joined.append((String)v.elementAt(i));
			}
			byte[] bytes = joined.toString().getBytes();
			writeRecord(storeName, 6, bytes);
		}			
	  }
	  catch (final Throwable thrown)
	  {
		  throw rethrow(thrown);
	  }
	}

	/**
	 * Derives the licence type from the main class name when none is set, builds a bit mask of
	 * usable hampers, rebuilds the hamper choice list with each hamper's state, and shows the
	 * welcome message once.
	 */
	public final void startApp(final boolean newlyStarted)
	{		
		super.startApp(newlyStarted);
		
        if (licenceType == 0)
        {
            final String mainClass = midlet.getMainClassName();
            final String simpleName = 
            	mainClass.substring(mainClass.lastIndexOf('.')+1);
            if (simpleName.equals("KCalLite"))
            {
                licenceType = 0;
            }
            else if (simpleName.equals("KCal"))
            {
                licenceType = 7;
            }
        }
            
		// Bit i of the mask allows hamper i; licence type 7 allows hampers 0 to 2, and an
		// unlicensed copy keeps only bit 0.
		licenceMask = licenceType;
		if (!isLicensed())
		{
			licenceMask &= 1;
		}
		
        hamperChoiceGroup.deleteAll();
		final int lm = licenceMask;
		for (int i=0; i<4; ++i)
		{
			String hamperName = Resources.hamperName(i);
			Image image = loadImage("/images/kcalHamperIcon.png");
			boolean installed = false;
			// Reads only the header (a version number and the stored name), passing 256 as the
			// expected size, against the 10000 that loadHamper passes for a full read.
			final BlockSerializer serializer = readHamper(i, 256);
			if (serializer != null)
			{
				installed = true;
				try
				{
					// The version is read only to move past it to the name.
					final int version = (int)serializer.readLong();
					final String storedName = serializer.readString();
					// A stored name marks the hamper as installed for checkPortionSelection; a
					// hamper whose header cannot be read keeps a null entry.
					hamperNames[i] = storedName;
					hamperName = storedName;
				}
				catch (final Exception ioe)
				{
				}
				serializer.closeInput();
			}
			
			// Hampers that were not found are listed without an icon.
			if (!installed)
			{
				hamperName += " not installed";
				image = null;
			}
			else if ((lm & (1<<i)) == 0)
			{
				hamperName += " not licensed";
			}
			hamperChoiceGroup.append(hamperName, image);
		}
		// Restores the hamper chosen in the last session from setting 2.
		int index = readSetting(2);
		if (index > hamperChoiceGroup.size())
		{
			writeSetting(2, 0);
			index = 0;
		}
		hamperChoiceGroup.setSelectedIndex(index, true);	
		
		// The flag is a field that is never saved, so the message appears once per instance of
		// this class.
		if (!welcomeShown)
		{
			queueMessage("Welcome to "+getName(),
					new Object[] {
						"",
						new ImageItem(null, loadImage("/images/kcalLogo.png"), ImageItem.LAYOUT_CENTER, null),
						"Find out how many calories are in your favourite foods" +
						", whilst discovering your daily calorific needs." +
						" Add foods to your " +
						"favourite list, and keep a daily tally of the food you eat." +
						"\n\nSimply search the database and immediately find out the " +
						"calorie, fat, protein, carbohydrate and fibre content for " +
						"specific weights of the food.\n\n" +
						"The Calorie Counter is designed to assist a healthy lifestyle."
					});
			welcomeShown = true;
		}
	}
	
    protected final int getDaysLimit() { return HISTORY_DAYS; }
    
    /**
     * Returns false only when the user refuses to delete; a null store is simply created, and an
     * empty one needs no confirmation.
     */
    private boolean clearFavourites()
    {
        if (favouritesHamper == null)
		{
			favouritesHamper = new HamperStore("Fav", -2);
		}
		else if (favouritesHamper.size() > 0)
		{
            if (!confirm("Delete All", "Do you wish to delete all favourites?")) return false;
			favouritesHamper.setSize(0);
		}
        return true;
    }
    
	/**
	 * Totals are reset only when consumed items exist and the user agrees; on first use only the
	 * empty store is created.
	 */
	private void clearTotals()
	{
        if (consumedHamper == null)
		{
			consumedHamper = new HamperStore("Con", -3);
		}
		else if (consumedHamper.size() > 0)		
        {
            if (confirm("Clear totals", "Do you wish to clear totals?"))
		    {
                dailyTotals = new int[PackedValues.unitCount];
			    consumedHamper.setSize(0);
		    }
        }
	}
	
	/**
	 * These labels come back to handleCommand and prepareScreen, which compare them with ==; this
	 * works because identical string literals are interned.
	 */
	protected final void addMenuItems(final Vector menuItems)
	{
		menuItems.addElement("Favourites");
		menuItems.addElement("Search hamper");
		menuItems.addElement("Consumed");
		menuItems.addElement("Clear totals");
        menuItems.addElement(setupCommand);
        menuItems.addElement(resetCommand);
        
        super.addMenuItems(menuItems);
	}
	
	protected final String getMainClassName()
	{
		return "uk.co.infologic.midp.kcal.KCal";
	}

	protected final void refreshChoices()
	{
		super.editChoices(optionGroups);
	}
	
    /**
     * Handles the "Use File Hampers" slot before the base class stores the choices: "Find Hampers"
     * opens a directory browser, and a chosen path together with the keys picked in it becomes the
     * file hamper source. setState(2) follows only when a path was chosen or another value was
     * set.
     */
    protected final void applyChoices(final ItemSlot[] items)
    {
        boolean allowCapture = false;
        
        final int fileHamperChoice = fileHampersSlot.readValue();
        // Integer.MIN_VALUE from readValue means the slot has no value to apply.
        if (fileHamperChoice != Integer.MIN_VALUE)
        {
            if (fileHamperChoice == CHOICE_FIND_HAMPERS)
            {
                try
                {
                    HamperDirBrowser browser = 
                        new HamperDirBrowser(this, null, "*.dat");
                    {
                        browser.setTitle("Choose Hamper Directory");
                        // getPath is read straight afterwards, so showScreen must return only once
                        // the browser has been closed.
                        display.showScreen(browser, "Choose Hamper Directory");
                    }
                    if (browser.getPath() != null)
                    {
                        PendingName.pendingName = browser.getPath();
                        setFavouriteKeys(browser.getSelectedKeys());
                        allowCapture = true;
                    }
                }
                catch (Exception ex)
                {
                    allowCapture = false;
                }
                // Puts the group back on "Yes" before the choices are stored, so setting 3 keeps a
                // value that openHamperFile treats as enabled, not the one-off browse action.
                fileHampersGroup.setSelectedIndex(CHOICE_YES, true);
            }
            else
            {
                allowCapture = true;
            }
        }
   
        // Moves an unusable hamper choice back to index 0 before super.applyChoices stores it.
        checkPortionSelection();
        super.applyChoices(items);
        
        if (allowCapture)
        {
            setState(2);
        }
    }
    
	/**
	 * Checks the selected hamper: it must have a stored name, which startApp records only for
	 * hampers it found, and its licence bit must be set. Otherwise it shows an alert, selects
	 * index 0 and returns false.
	 */
	private boolean checkPortionSelection()
	{
		final int selected = hamperChoiceGroup.getSelectedIndex();
		String invalidReason = null;
		if (hamperNames[selected] == null)
		{
			invalidReason = "not installed";
		}
		else if ((licenceMask & (1<<selected)) == 0)
		{
			invalidReason = "not licensed";
		}
		if (invalidReason != null)
		{
			display.showAlert(getHamperName(selected)+" "+invalidReason,
					2000);
			hamperChoiceGroup.setSelectedIndex(0, true);
			return false;
		}
		
		return true;
	}
	
    /**
     * Replaces all keys with the given ones, each marked as included; a null vector leaves the map
     * empty.
     */
    private void setFavouriteKeys(Vector keys)
    { 
        hamperKeyMap.clear();
        if (keys != null)
        {
            Enumeration en = keys.elements();
            while (en.hasMoreElements())
            {
                String key = (String)en.nextElement();
                hamperKeyMap.put(key, includedMarker);
            }
        }
    }
    
    /**
     * These choice groups are static and shared by all instances; the hamper group's entries are
     * rebuilt in startApp.
     */
    private static ChoiceGroup searchTypeGroup =
        new ChoiceGroup("Search Type", choiceType, 
                new String[] { "Part Words", "Whole words" }, null);
	
	private static ChoiceGroup hamperChoiceGroup =
		new ChoiceGroup("Food Store Hamper", choiceType, 
				new String[] { "None" }, null);
		
    private static ChoiceGroup fileHampersGroup =
        new ChoiceGroup("Use File Hampers", choiceType, 
                new String[] { "No", "Yes", "Find Hampers" }, null);
    
	private static ChoiceGroup portionMeasureGroup = createPortionGroup();
	/**
	 * Indices into fileHampersGroup, in the order of its strings.
	 */
	private static int CHOICE_NONE = 0;
	private static int CHOICE_YES = 1;
	private static int CHOICE_FIND_HAMPERS = 2;
    private ItemSlot fileHampersSlot;
	
	private static ChoiceGroup createPortionGroup()
	{
		return new ChoiceGroup("Portion Measure", choiceType, 
				new String[] { "Grams", "Oz" }, null);
	}	
	
	/**
	 * Values in hamperKeyMap, compared by identity: includedMarker for a file that may be opened,
	 * failedMarker for one that failed to open.
	 */
	private final static Object includedMarker = new Object();
    private final static Object failedMarker = new Object();
    
    private Hashtable hamperKeyMap;
		
	/**
	 * Builds the four option slots, registers help texts in pairs and starts with file access
	 * allowed and no file hamper keys.
	 */
	public CalorieCounter(final AppHost host)
	{
		super(host);

		final ItemSlot portionItem = 
			new ItemSlot(0, 1, 0, portionMeasureGroup);

        final ItemSlot hamperItem = new ItemSlot(2, 1, 0, hamperChoiceGroup);
        final ItemSlot searchTypeItem = new ItemSlot(1, 1, 0, searchTypeGroup);
        fileHampersSlot = new ItemSlot(3, 1, 0, fileHampersGroup);

        optionGroups = new ItemSlot[]
        {
			portionItem,
			hamperItem, 
            searchTypeItem,   
            fileHampersSlot,
		};
    
        // helpTexts alternates title and body, so its length must be even.
        for (int i=0; i<Resources.helpTexts.length; i += 2)
        {
            display.addHelp(Resources.helpTexts[i], Resources.helpTexts[i+1]);
        }
        
        fileAccessDenied = false;
        hamperKeyMap = new Hashtable();
	}
		
	/**
	 * Static, yet assigned in each constructor, so the most recently constructed instance sets the
	 * slots for all of them.
	 */
	private static ItemSlot[] optionGroups;
    private boolean fileAccessDenied;
        
	private int licenceMask;
	
	private HamperStore searchHamper;
	private HamperStore favouritesHamper, consumedHamper;
	/**
	 * Per-label daily totals, loaded from record 3 and written back on every save.
	 */
	private int[] dailyTotals = new int[Resources.LABELS.length];
	
	public final boolean supportsUpgrade()
	{
		// Upgrades are offered only to licensed users below type 15, the type that
		// defaultLicenceType returns.
		return isLicensed() && licenceType < 15;
	}
	
	public final byte defaultLicenceType()
	{
		return 15;
	}
	
	public final String upgradeInfo()
	{
		return "Please visit http://vendor.example/shop/kcalupg.html for upgrade information";
	}
	
	public final String getLicenceLabel()
	{
		// A licensed type 7 gives "(U7)", type 0 gives an empty label, and an unlicensed copy
		// gives "(Unlicensed)".
		return !isLicensed() ? 
			"(Unlicensed)" : 
				(licenceType == 0 ? "" : 
					"(U"+licenceType+")");
	}	

	/**
	 * Names read from each hamper's header; a null entry means the hamper was not found in
	 * startApp.
	 */
	private String[] hamperNames = new String[4];
	
	private boolean welcomeShown = false;
	
	private HamperStore currentHamper;
	
	/**
	 * Values per 100 units for the food being shown or edited; originalItems holds an unchanged
	 * decode of the same bytes for change detection.
	 */
	private Decimal[] currentItems;
	private String currentFoodName;
	private Item[] editItems;

	private Item[] detailItems;
	/**
	 * The food's name when it was loaded, used as the key that replaceEntry replaces.
	 */
	private String savedFoodName;
	private String detailTitle;
	private Decimal[] originalItems;
	/**
	 * The gauge value last applied, so a gauge event that leaves the value unchanged does not
	 * recompute anything.
	 */
	private int currentPortion;
	private boolean portionChanged;
	
	private Weight portionValue;
	private Gauge portionGauge;
	private StringItem nameItem;
	 
	private ChoiceGroup measureChoice;
	private TextField portionField;
	
    /**
     * A pseudo-entry appended when more pages follow; selecting it goes to the next page.
     */
    private static final String NEXT_ITEM_NAME = "..Next";
	
	/**
	 * Starts as the list's default select command and becomes selectCommand once a list accepts
	 * it, so handleCommand matches whichever command the list actually sends.
	 */
	private Command listSelectCommand = List.SELECT_COMMAND;
	
    private static final int HISTORY_DAYS = -3;
	
	private boolean portionOnly;
	private TextField searchField;
	private List currentList;
	
	private static final String SEARCHING = "Searching...";
	private static final String STOP_SEARCH = "Stop search";
	
	private Object searchForm;
	private String searchText;
	private Vector searchResults;
    
    private static int listPageSize = 10;
    private int pageIndex;
    private Vector listItems;
    private boolean listDirty;
    
    private TotalsCanvas totalsCanvas;

    /**
     * Dispatches on the menu item's label, command and key, mostly by identity, and returns the
     * name of the next screen, or null to stay. Unmatched items go to the base class.
     * Out-of-memory errors trigger a collection and an error screen; anything else leaves through
     * rethrow.
     */
    public final String handleCommand(final MenuItem menuItem)
    {    
      try
      {
        String returnName = null;
        
        final String title = menuItem.label;
		final Command command = menuItem.command;
		final String key = menuItem.key;
        
        try
        {
            // Removes the entry from both the store and the visible list, and sets listDirty so
            // the next page rebuild decodes the store again.
            if (title == "Delete")
            {
                final String foodName = getSelectedItemName();    
                currentFoodName = foodName;
                if (foodName != null && !foodName.equals(NEXT_ITEM_NAME))
                {
                    currentHamper.removeEntry(foodName);
                    currentList.delete(currentList.getSelectedIndex());
                    listDirty = true;
					redrawNeeded = true;
                    display.showAlert(title+" OK", 1000);
                }
                if (key.equals("Food Item"))
                {
                    returnName = "Back";
                }
            }
			else if ((command == listSelectCommand || title == "Show") && menuItem.content == currentList)
			{
				if (menuItem.content == currentList)
				{
					currentFoodName = getSelectedItemName();    
					// The "..Next" pseudo-entry moves to the next page; any other name opens the
					// food detail screen.
					if (NEXT_ITEM_NAME.equals(currentFoodName))
					{
						returnName = "Next";
					}
					else if (currentFoodName != null)
					{
						returnName = "Food Item";
					}
				}	
			}	
            else if (title == "Clear totals")
            {
                clearTotals();
				redrawNeeded = true;
            }
            else if (title == "Delete All")
            {
                if (clearFavourites()) 
                {
                    returnName = "Main";
                }
                else
                {
                    returnName = "Back";
                }
            }
			else if (title == STOP_SEARCH)
			{
				currentHamper.stop();
			}
			else if (command == doneCommand && menuItem.key == "Food Item")
			{
				boolean itemsChanged = false;
				try
				{
					// Values are compared in their formatted form, so differences below display
					// precision do not count as changes; a changed name or portion also counts, as
					// when the gauge turns "RICE [100g]" into "RICE [150g]".
					if (detailTitle.equals(currentFoodName))
					{
					    for (int i=0; i<currentItems.length; ++i)
					    {
					        if (!PackedValues.formatAmount(i, currentItems[i], false).equals(
					                PackedValues.formatAmount(i, originalItems[i], false)))
							{
								itemsChanged = true;
								break;
							}
					    }
					}
					else
					{
						itemsChanged = true;
					}
				
					if (itemsChanged)
					{
						// Entries in a searchable hamper cannot be replaced, so the user may
						// instead save the food to favourites or add it to the totals; the label
						// of the chosen command becomes the next command.
						if (currentHamper != favouritesHamper && currentHamper != consumedHamper)
						{
							final Command savedChoice = display.ask(
									"Changes can not be saved to this hamper.\n\nTry Save in favourites or Add to total?",
									new Object[] { "Save in favourites", addToTotalCommand, backCommand }, 0);
	    	            						
							returnName = savedChoice.getLabel();
						}
						else
						{
							final Command savedChoice = display.ask(
                                "Save changes to "+
                                currentFoodName+"?", 
									new Object[] { yesCommand, noCommand }, 0);
                        	    
							if (savedChoice == yesCommand)
							{
								returnName = "Save changes";
							}
							else
							{
								returnName = "Back";
							}
						}
					}
					else
					{
						returnName = "Back";						
					}
				}
				catch (final Exception ex)
				{
				}
            }
			else if (title == "Save changes")
			{
				// Replaces the entry stored under the name it was loaded with, so a renamed food
				// does not leave its old entry behind.
				currentHamper.replaceEntry(savedFoodName, currentFoodName, currentItems);
			
				int selectedIndex = -1;
                if (currentList != null)
				{
					selectedIndex = currentList.getSelectedIndex();
				}
				if (selectedIndex != -1)
				{
					currentList.set(selectedIndex, currentFoodName, null);
				}
				redrawNeeded = true;
				listDirty = true;
				returnName = "Back";
			}
            else if (title == "Add new to total")
            {
                // Validates the new food form first, then continues as "Add to total" through the
                // returned name.
                if (readPortionFields())
                {
                    returnName = "Add to total";
                }
            }
			else if (title == "Add to total")
			{
				// A name that starts with the marker string adds 100 numbered copies, "T0 " to
				// "T99 " plus the name, in place of one entry.
				if (currentFoodName.indexOf("GPJTEST") == 0)
				{
					for (int i=0; i<100; ++i)
					{
						final String testFoodName = "T"+i+" "+currentFoodName;
						consumedHamper.addEncoded(testFoodName, currentItems);
					}
				}
				else
				{
					consumedHamper.addEncoded(currentFoodName, currentItems);
				}
				redrawNeeded = true;
				final int amc = consumedHamper.size(); 
				// Unlicensed use raises an exception once the consumed store holds 10 or more
				// entries.
				if (!isLicensed() && amc >= 10)
				{
					throw new Exception("No more items allowed during trial");
				}
				
				// Every 100th consumed entry (100, 200, ...) shows a long reminder in place of the
				// short confirmation.
				if ((amc % 100) == 0)
				{
					showTimedMessage("Remember to use [Clear totals] regularly, eg. every day",
						30000);
				}
				else
				{
					showTimedMessage(title+" OK", 
						1000);
				}
				listDirty = true;
				returnName = "Back";
			}
            else if (title == "Save new food")
            {
                if (readPortionFields())
                {
                    returnName = "Save in favourites";
                }
            }
			else if (title == "Save in favourites")
			{
			    if (!isLicensed() && favouritesHamper.size() >= 10)
			    {
			        throw new Exception("No more items allowed during trial");
			    }
			    
				// Unlike the totals case, the marker here may appear anywhere in the name, and it
				// adds 125 copies.
				if (currentFoodName.indexOf("GPJTEST") != -1)
				{
					for (int i=0; i<125; ++i)
					{
						final String testFoodName = "T"+i+" "+currentFoodName;
						favouritesHamper.updateEntry(testFoodName, currentItems);
					}
				}
				else
				{
					favouritesHamper.updateEntry(currentFoodName, currentItems);
				}
				final int amc = favouritesHamper.size(); 
				// Stores of more than 500 entries lose the entry just added again, and a warning
				// is shown.
				if (amc > 500)
				{
					favouritesHamper.removeEntry(currentFoodName);
					final String warning =
						"Too many favourite items. Please delete"
						+" some before adding any more";
					showTimedMessage(warning, 
						30000);
				}
				else
				{
					showTimedMessage(title+" OK", 
						1000);
				}
				listDirty = true;
				returnName = "Back";
			}
			else if (title == "Timeout" ||
				(command instanceof ItemCommand && ((ItemCommand)command).getItem() == portionGauge))
			{
			    // On the detail screen, values are recomputed when the gauge moved or an edit form
			    // set portionChanged; on the search screen, a tick collects the finished results
			    // and reopens "Search" so they are shown.
			    if (key.equals("Food Item"))
			    {
	                final int value = portionGauge.getValue();
	                if (currentPortion != value || portionChanged)
	                {
	                    updatePortion(value);
	                    currentPortion = value;
	                    portionChanged = false;
	                }
			    }
                else if (key == "Search")
                {
                    searchResults = currentHamper.getResults();
                    returnName = "Search";
                }
			}
			else if (menuItem.command == doneCommand && 
				(menuItem.key == "Change Values" ||
				 menuItem.key == "Change Portion"))
			{
				// The flag makes the next tick on the detail screen refresh it even when the gauge
				// value has not changed.
				portionChanged = readPortionFields();
				returnName = "Back";
			}
			else if (title == "Set")
            {
				portionChanged = readPortionFields();
				if (portionChanged)
				{
					returnName = "Back";
                }
			}
			else if (title == "Archive")
            {
                final ArchiveMenu menu =
                    new ArchiveMenu(this, "Archive");
                    
                display.showScreen(menu, "(Main Menu)");
                returnName = "Back";
            }
			else
            {
    			returnName = super.handleCommand(menuItem);
            }
        }
        catch (OutOfMemoryError ome)
        {
            Runtime.getRuntime().gc();
            display.showError("Out of Memory", ome);
		}		
        
		return returnName;
      }
      catch (final Throwable thrown)
      {
          throw rethrow(thrown);
      }
    }

	/**
	 * The duration value travels in the item's index field for the display manager to use.
	 */
	private void showTimedMessage(String text, int frequency)
	{
		MenuItem mi = new MenuItem(null, 
						text, DisplayManager.infoType, 4);
		mi.index = frequency;
		display.queueItem(mi);
	}

	private int getSelectedIndex()
	{
		int selectedIndex = -1;
		if (currentList != null)
		{
			selectedIndex = currentList.getSelectedIndex();
		}	
		
		return selectedIndex;
	}
	
	private String getSelectedItemName()
	{
		String name = null;
		int selectedIndex = getSelectedIndex();
		if (selectedIndex >= 0)
		{
			name = currentList.getString(selectedIndex);
		}
		
		return name;
	}
	
	/**
	 * Reads the edit form in order: the name (upper-cased), the measure choice, the portion, then
	 * one value per label, each converted to per 100. The name must come first because reading the
	 * portion appends the bracket to it. The first invalid field shows an alert and returns false.
	 */
	private boolean readPortionFields()
	{
		boolean isValid = false;
		for (int i=0; i<editItems.length; ++i)
		{
			isValid = true;
			final Item editItem = editItems[i];
			
            String value = "";
            try
			{
				if (i == 0)
				{
					value = ((TextField)editItem).getString().trim();
                    if (value.length() == 0)
                    {
                        throw new Exception("Name can not be blank");
                    }
                    value = value.toUpperCase();
					currentFoodName = value;
				}
				else if (i < 3)
				{
					if (editItem instanceof ChoiceGroup)
                    {
                        // Saves the chosen measure as setting 0, so new foods use it as their
                        // default.
                        writeSetting(0, measureChoice.getSelectedIndex());
                    }
                    else
                    {
						value = ((TextField)editItem).getString().trim();
						if (value.length() > 0)
						{
							final boolean isMetric = 
                                (measureChoice.getSelectedIndex() == 0);
							value = value + (isMetric ? "g" : "oz");
							portionValue = new Weight(value);
						}
						// A blank portion keeps the earlier portion, or 100 grams when there is
						// none.
						if (portionValue == null)
						{
							portionValue = new Weight(100, true);
						}
						
						final int weight = portionValue.roundedAmount();
						if (portionGauge != null)
						{
							portionGauge.setMaxValue(weight + 10);
							portionGauge.setValue(weight);
						}
						// The portion in brackets is appended to the name, as in "RICE [150g]",
						// which parsePortion reads back later.
						currentFoodName = currentFoodName +
							Weight.withBrackets(portionValue);
					}
				}
				else
				{
					value = ((TextField)editItem).getString().trim();
					
					final int j = i-3;
                    
                    // Values are typed for the portion shown; for a 50 g portion, 5 typed becomes
                    // 5 × 100 / 50 = 10 per 100.
                    final Decimal hamperAmount = PackedValues.parseLimited(value);
                    
                    // amount per 100 = amount * 100 / quantity
                    final Decimal copy = hamperAmount.copy();
                    copy.multiply(new Decimal(100));
					copy.divide(portionValue.toQuantity());
                    
                    currentItems[j] = copy;
				}
			}
			catch (final Exception ex)
			{
				String msg = ex.getMessage();
				if (msg == null)
				{
					msg = "Invalid property value";
				}
				display.showAlert(msg + " " + value, 
						30000);
				
				return false;
			}
		}
		
		return isValid;
	}
	
	/**
	 * An empty result shows a message string with Back, plus adding and archiving for favourites;
	 * otherwise the list starts on its first page.
	 */
	private void showItems(MenuItem menuItem, Vector results)
	{
        final int amc = results.size(); 
        Vector commands = new Vector();
		if (amc == 0)
		{
			menuItem.content = "0 items found";
            
            commands.addElement(backCommand);
			if (currentHamper == favouritesHamper)
			{
				commands.addElement("Add new food");
				commands.addElement("Archive");
			}
		}
		else
		{
			listItems = results;
			listDirty = false;
			
	        pageIndex = 0;
	        
			buildListCommands(menuItem, commands);
		}
        
        menuItem.flags = 8;
        menuItem.extra = commands;
    }
    
    /**
     * Builds one page of the current list and its commands. Favourites and consumed lists are
     * decoded and sorted again when listDirty is set. With 23 items on page index 1 the offset is
     * 10; 13 items remain, more than 10, so "Next" is offered, the page ends at 20 and the title
     * reads "11-20 / 23".
     */
    private void buildListCommands(MenuItem menuItem, Vector commands)
    {
		if (listDirty)
		{
			if (currentHamper == favouritesHamper || currentHamper == consumedHamper)
			{
				listItems = RecordList.sortedDecodeAll(currentHamper);
			}
			listDirty = false;
		}

        currentList = new List(menuItem.key, List.IMPLICIT);
        final int pageSize = listPageSize;
		final int pageOffset = pageIndex * pageSize;
        
		int endIndex = listItems.size();
		final boolean showNext = (endIndex - pageOffset > pageSize);
		if (showNext)
        {
            commands.addElement("Next");
			endIndex = pageOffset + pageSize;
        }
        if (pageIndex > 0)
        {
            commands.addElement("Previous");
        }
        boolean showCount = pageIndex > 0 || (endIndex < listItems.size());
        
        if (showCount)
        {        
            String title = (pageOffset+1)+"-"+endIndex+" / "+listItems.size();
            // The page title replaces the key, so the screen is named after its position in the
            // list.
            menuItem.key = title;
            currentList.setTitle(title);
        }
        
        for (int i=pageOffset; i<endIndex; ++i)
        {
            String name = (String)listItems.elementAt(i);
            currentList.append(name, null);
        }
        
		if (showNext)
		{
			currentList.append(NEXT_ITEM_NAME, null);
		}
		
		// If the list refuses the command, listSelectCommand keeps its earlier value, which
		// handleCommand still matches.
		try 
		{
			currentList.setSelectCommand(selectCommand);
			listSelectCommand = selectCommand;
		}
		catch (final Exception ex) {}

        commands.addElement(backCommand);
		if (currentHamper == favouritesHamper)
		{
            // Searching, deleting all and archiving are offered only on the full favourites list,
            // not on search results.
            if (searchResults == null)
            {
                commands.addElement("Search favourites");
            }
            commands.addElement("Add new food");
			commands.addElement("Delete");
            if (searchResults == null)
            {
                commands.addElement("Delete All");
                commands.addElement("Archive");
            }
		}
		if (currentHamper == consumedHamper)
		{
            commands.addElement("Delete");
        }
        menuItem.content = currentList;
    }
        
	/**
	 * Sets up the detail screen for currentFoodName: the portion defaults to 100 g or 8 oz
	 * according to setting 0, the bytes come from the search hamper or the current store, and
	 * stored entries take their portion from the bracketed name. The values are decoded twice, so
	 * edits to currentItems leave originalItems untouched.
	 */
	private void prepareFoodItem(final MenuItem menuItem)
	{
		currentPortion = 0;
		portionValue = new Weight(100, true);
		if (readSetting(0) != 0)
		{
			portionValue = new Weight(8, false);
		}
		
		final byte[] bytes;
		if (currentHamper != favouritesHamper && currentHamper != consumedHamper)
		{
			bytes = searchHamper.find(currentFoodName);
		}
		else
		{
			bytes = currentHamper.find(currentFoodName);
			try
			{
				portionValue = parsePortion(currentFoodName);
			}
			catch (final Exception ex)
			{
			}
		}		
		
		currentItems = new PackedValues(bytes).toValues();
		
		savedFoodName = currentFoodName;
		originalItems = new PackedValues(bytes).toValues();
		
		final String sizeLabel = Weight.withBrackets(portionValue);
		detailTitle = stripPortion(currentFoodName) + sizeLabel;

		// Layout used by updatePortion and the edit screens: [0] gauge, [1] add button, [2..] one
		// caption per label, last the name.
		detailItems = new Item[2 + Resources.LABELS.length + 1];
		int detailCount = 0;
		
		final int weight = portionValue.roundedAmount();
		// The gauge runs up to 10 above the current weight, so each update lets the user raise the
		// portion further.
		portionGauge = 
			new Gauge("Portion Size", true, 
					weight + 10, weight);
		portionGauge.setLayout(Item.LAYOUT_CENTER);
        detailItems[detailCount++] = portionGauge;
		
		{
			// add to total link
			final StringItem addButton = new StringItem(null, "Add to total", Item.BUTTON);
			addButton.setLayout(Item.LAYOUT_CENTER);
			addButton.setDefaultCommand(addToTotalCommand);
			addButton.setItemCommandListener(display);
			detailItems[detailCount++] = addButton;
		}

		for (int i=0; i<Resources.LABELS.length; ++i)
		{
			final StringItem caption = new StringItem(PackedValues.formatUnit(i, false) + " ", null);
			caption.setFont(captionFont);
			detailItems[detailCount++] = caption;
		}
	
		nameItem = new StringItem(currentFoodName, null);
		detailItems[detailCount] = nameItem;
		
		updatePortion(weight);
		
		menuItem.key = "Food Item";
		menuItem.content = detailItems;
		menuItem.extra = new Object[]
		{
			null,
			"Save in favourites", "Change Portion", changeValuesCommand, "Delete", "Main", doneCommand
		};
		menuItem.flags |= 0x200;
        menuItem.index = 500;
	}
	
	/**
	 * Sets the gauge and the bracketed name to the new weight, then shows each value for that
	 * portion: weight 150 and a value of 10 per 100 give 150 × 10 / 100 = 15, padded on the left
	 * to 8 characters.
	 */
	private void updatePortion(final int weight)
	{
		portionGauge.setMaxValue(weight + 10);
		if (portionGauge.getValue() != weight)
		{
			portionGauge.setValue(weight);
		}
		
		// Strips the old bracket before adding the new one, so the name never collects several
		// portions.
		currentFoodName = stripPortion(currentFoodName);
		portionValue.setAmount(weight);
		final String sizeText = Weight.withBrackets(portionValue);
		currentFoodName = currentFoodName + sizeText;
		portionGauge.setLabel("Portion Size" +
			sizeText);
		
		nameItem.setLabel(currentFoodName);
		for (int i=0; i<Resources.LABELS.length; ++i)
		{
			final Decimal amount = currentItems[i];
			
			// quantity = weight * amount / 100;
			final Decimal quantity = portionValue.toQuantity();
			quantity.multiply(amount);
			quantity.divide(new Decimal(100));
			
            final StringItem propertyItem = (StringItem)detailItems[i + 2];
           	final StringBuffer formValue = 
				new StringBuffer(PackedValues.formatAmount(i, quantity, false));
			while (formValue.length() < 8)
			{
				formValue.insert(0, ' ');
			}
			
			propertyItem.setText(formValue.toString() + "\n");
		}
	}

	private static String stripPortion(String name)
	{
		// Cuts the name at the first " [", so "RICE [150g]" becomes "RICE", and a name without a
		// bracket stays as it is.
		final int bracketStart = name.indexOf(" [");
		if (bracketStart >= 0)
		{
			name = name.substring(0, bracketStart);
		}
		return name;
	}
	
	/**
	 * Extract portion value from label	
	 */
	private static Weight parsePortion(String foodName)
	{
		// Returns 100 grams when the name has no bracket, no closing bracket, or an unreadable
		// weight; "RICE [4oz]" gives Weight("4oz").
		Weight portion = new Weight(100, true);
		final String bracketStartText = " [";
		final int bracketStartLength = bracketStartText.length();
		try
		{
			final int bracketStart = foodName.indexOf(bracketStartText);
			if (bracketStart != -1)
			{
				final String portionText = 
					foodName.substring(bracketStart + bracketStartLength);
				final int bracketEnd = portionText.indexOf("]");
				if (bracketEnd != -1)
				{
					portion = new Weight(portionText.substring(0, bracketEnd));
				}
			}
		}
		catch (final Exception ex) {}
		
		return portion;
	}
	
	public final InputStream openHamperFile(String fileName)
	{
		InputStream stream = null;
		// Opens a file only when the app is ready, file hampers are enabled, a directory has been
		// chosen, access was not denied earlier, and the file is among the selected keys.
		if (isMidletReady() && readSetting(3) != CHOICE_NONE &&
			PendingName.pendingName != null && !fileAccessDenied &&
			hamperKeyMap.get(fileName) == includedMarker)
		{
			String directory = PendingName.pendingName;		
			String url = "file://" + 
                (directory == null ? "" : directory) + 
                fileName;
			try
			{
				stream = Connector.openInputStream(url);
			}
            catch (SecurityException e)
            {
                // One security refusal turns off file access for the rest of the session.
                fileAccessDenied = true;
            }
			catch (Exception ex)
			{
                // Other failures mark only this file, so it is skipped from then on and left out
                // of the next save.
                hamperKeyMap.put(fileName, failedMarker);
			}
		}
		return stream;
	}
	
	/**
	 * Fills the menu item's content, commands and flags for the screen named by its key; keys it
	 * does not recognise go to the base class, and any failure leaves through rethrow.
	 */
	protected final void prepareScreen(final MenuItem menuItem)
	{
	  try
	  {
		final String key = menuItem.key;
		if (key == "Search hamper" || key == "Search favourites")
		{
			if (key == "Search hamper")
			{
				currentHamper = searchHamper;
			}
			else
			{
				currentHamper = favouritesHamper;
			}
			
			searchField = new TextField(null, "", 20, TextField.ANY);
			searchField.setLayout(Item.LAYOUT_2);
		
			final StringItem button = 
				new StringItem(null, 
					"Search",
					Item.BUTTON);
				button.setLayout(Item.LAYOUT_CENTER);
				button.setDefaultCommand(searchCommand);
				button.setItemCommandListener(display);
			
			final StringItem nl = new StringItem(null, "\n");

            // A hamper search shows the hamper choice as its last item; a favourites search shows
            // an empty item in its place.
            final Item[] options =
            {
                searchField,
                button,
				nl, 
                searchTypeGroup,
				key == "Search hamper" ? 
					hamperChoiceGroup :	new StringItem(null, null),
            };
			
			menuItem.content = options;
            menuItem.extra =
            	new Object[] { 
            		"Add new food", backCommand,
            	};
			menuItem.flags = 128;
		}
        else if (key == "Favourites")
        {
            if (currentHamper == favouritesHamper)
            {
                getSelectedIndex();
            }
            else
            {
                currentHamper = favouritesHamper;
            }
            
            Vector results = RecordList.sortedDecodeAll(favouritesHamper);
            
            showItems(menuItem, results);
			menuItem.flags = 256;
        }
        else if (key == "Consumed")
        {
            if (currentHamper == consumedHamper)
            {
                getSelectedIndex();
            }
            else
            {
                currentHamper = consumedHamper;
            }
            
            Vector results = RecordList.decodeAll(currentHamper);
            
            showItems(menuItem, results);
			menuItem.flags = 256;
        }
		else if (key == "Search")
		{
			// Searching has two phases: without results a search is started on a "Searching..."
			// form with a stop command; a later tick stores the results and reopens this key,
			// which shows them and then clears both fields so the next search can start. A search
			// form that already exists stops a second search from starting.
			if (searchResults == null)
			{
				if (searchForm == null && 
                    (currentHamper == favouritesHamper || checkPortionSelection()))
				{
					searchText = searchField.getString();
					searchText = searchText.toLowerCase();
					if (searchText.trim().length() != 0)
					{
						if (currentHamper != favouritesHamper)
						{
							final int selected = 
								hamperChoiceGroup.getSelectedIndex();
                            // Choosing another hamper than setting 2 drops the loaded hamper, so
                            // the new one is loaded and remembered.
                            if (searchHamper != null && 
                                selected != readSetting(2))
                            {
                                searchHamper = null;
                                writeSetting(2, selected);
                            }
							if (searchHamper == null)
							{
								display.setStatus(null);
								currentHamper = 
									searchHamper = loadHamper(selected);
							}
						}
                    
						final int searchType = searchTypeGroup.getSelectedIndex();
						writeSetting(1, searchType);
						
						searchForm = new Form(SEARCHING);
						menuItem.content = searchForm;
						menuItem.flags = 256;
                    
						menuItem.extra =
							new Object[] { STOP_SEARCH };
                        menuItem.index = 500;
    					currentHamper.startSearch(searchText, searchType == 0, searchForm);
					}
				}
			}
			else
			{
				try
				{
					if (currentHamper.getError() != null)
					{	
						// A search error is raised here and leaves through rethrow, after the
						// finally block has reset the search state.
						throw currentHamper.getError();
					}
                    showItems(menuItem, searchResults);
				}
				finally
				{
					searchForm = null;
					searchResults = null;
				}				
			}
		}
		else if (key == "Previous" || key == "Next")
        {
            // The step is applied before the rebuild, which uses pageIndex to choose the page.
            pageIndex += (key == "Previous" ? -1 : 1);
            
            Vector commands = new Vector();
            
            buildListCommands(menuItem, commands);
            
            menuItem.flags = 8;
            menuItem.extra = commands;
        }
		else if (key == "Food Item")
		{
			prepareFoodItem(menuItem);
		}
		else if (key == "Change Values" ||
				 key == "Change Portion")
		{
			// portionOnly is set for Change Portion, whose screen has just the name, measure and
			// portion fields. "Change Values" adds one field per label, and the
			// primary item moves from the portion field (2) to the first value field (3).
			portionOnly = true;
			// The form holds a name field, the measure choice and a portion field, plus, for value
			// changes, one field per label.
			int offset = 3;
			if (key == "Change Values")
			{
				portionOnly = false;
				offset += Resources.LABELS.length;
			}
			
			editItems = new Item[offset];
			int itemIndex = 0;
			editItems[itemIndex++] = 
				new TextField(null, stripPortion(currentFoodName), 200, TextField.ANY);
            
			portionValue = parsePortion(currentFoodName);
            
			String weightText = portionValue.formatAmount();
			measureChoice = createPortionGroup();
			measureChoice.setSelectedIndex(portionValue.isMetric() ? 0 : 1, true);
            portionField = new TextField("Portion Size", weightText, 12, TextField.DECIMAL);
            {
                editItems[itemIndex++] = measureChoice;
            }
            int selectIndex = 2;
            editItems[itemIndex++] = portionField;
           
			if (!portionOnly)
			{
				selectIndex = 3;
				for (int i=0; i<Resources.LABELS.length; ++i)
				{
					final StringItem propertyItem = (StringItem)detailItems[i+2];
					final String label = 
                        PackedValues.formatUnit(i, false);
					// Fields are filled from the detail screen's text, which shows the
					// portion-scaled figures with padding and a newline, so trimming leaves just
					// the number; readPortionFields converts it back to per 100.
					String numeric = propertyItem.getText();
					if (numeric != null)
					{
						numeric = numeric.trim();
					}
					final Item editItem = 
                        new TextField(label, numeric, 6, TextField.DECIMAL);
					editItems[itemIndex++] = editItem;
				}
			}
			
			menuItem.primaryItem = editItems[selectIndex];
			menuItem.content = editItems;
			menuItem.extra = new Object[] {doneCommand};
		}
		else if (key == "Add new food")
		{
			// A new food starts from zero values and defaults to a portion of 100 grams or 4
			// ounces, according to setting 0.
			currentItems = PackedValues.zeroValues();
			editItems = new Item[3 + Resources.LABELS.length];
			int itemIndex = 0;
			editItems[itemIndex++] = new TextField(null, "", 200, TextField.ANY);
            
			int measureIndex = readSetting(0);
			measureChoice = createPortionGroup();
			measureChoice.setSelectedIndex(measureIndex, true);
            editItems[itemIndex++] = measureChoice;
            editItems[itemIndex++] = 
                new TextField("Portion Size", 
                    measureIndex == 0 ? "100" : "4", 12, TextField.DECIMAL);
			for (int i=0; i<Resources.LABELS.length; ++i)
			{
				final String label = PackedValues.formatUnit(i, false);
				final Item editItem = 
                    new TextField(label, "", 6, TextField.DECIMAL);
				editItems[itemIndex++] = editItem;
			}
			
			menuItem.content = editItems;
            menuItem.extra =
            	new Object[] { backCommand, 
            		"Save new food",
                    "Add new to total",
				};
		}
		else
		{
			super.prepareScreen(menuItem);
		}
	  }
	  catch (final Throwable thrown)
	  {
		  throw rethrow(thrown);
	  }
	}

 	/**
 	 * Reads a whole hamper into a new store and closes the input whether or not building the store
 	 * succeeds; a hamper with no source raises "not found" through rethrow.
 	 */
 	private HamperStore loadHamper(int hamperIndex)
	{
 	  try
 	  {
		final BlockSerializer serializer = readHamper(hamperIndex, 10000);
		if (serializer != null)
		{
			try
			{
				return new HamperStore(this, hamperIndex, serializer);
			}
			finally
			{
				serializer.closeInput();
			}
		}
		throw new Exception(getHamperName(hamperIndex)+" not found");
 	  }
 	  catch (final Throwable thrown)
 	  {
 		  throw rethrow(thrown);
 	  }
	}
    
    private String getHamperName(int hamperIndex)
    {
        String name = hamperNames[hamperIndex];
        if (name == null)
        {
            name = Resources.hamperName(hamperIndex);
        }    
        return name;    
    }
	
	/**
	 * Looks for the hamper first as a file in the chosen directory, then in the "Hampers" record
	 * store, and last through HamperStore.openStream. It returns null when none of these gives any
	 * data; errors while reading the record store count as not found.
	 */
	private BlockSerializer readHamper(int hamperIndex, int expectedSize)
	{
		BlockSerializer serializer = null;
		final String name = Resources.hamperName(hamperIndex);
        final String fileName = name + ".dat";
		InputStream hamperStream = openHamperFile(fileName);
		if (hamperStream == null)
		{
			try
			{
				super.openStore("Hampers", true, true, true);
				final byte[] bytes =
					super.readRecord("Hampers",
							Resources.next(hamperIndex));
					if (bytes != null)
					{
						serializer = new BlockSerializer();
						serializer.setInputBytes(bytes);
					}
			}
			catch (final Exception ex) {}
		}
		
        if (hamperStream == null && serializer == null)
		{
			hamperStream = HamperStore.openStream(this, fileName);
		}

		if (hamperStream != null)
		{
			serializer = new BlockSerializer();
			final DataInputStream din =
				new DataInputStream(new MarkableInputStream(hamperStream, expectedSize));

			serializer.setInput(din);
		}
		return serializer;
	}
    
	public final String getArchiveStoreName()
	{
		return "RSArchive";
	}
	
	public final StoredText parseArchive(final byte[] recordData)
	{
		try
		{
			// The first record of an archive must hold exactly the header text, or it is rejected.
			final StoredText archiveText = new StoredText(recordData);
			if (!archiveText.getText().equals("KCal Favourites"))
			{
				throw new Exception("Invalid Archive header");
			}
			return archiveText;
		}
		catch (final Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}
	
	public final RecordStore openArchiveStore(String rsName)
	{
	  try
	  {
		return openRecordStore(rsName, 
			"Infologic Services Ltd", "RSArchive");
	  }
	  catch (final Throwable thrown)
	  {
		  throw rethrow(thrown);
	  }
	}

	/**
	 * With overwrite set, saves the current favourites into record 2 of the archive and a fresh
	 * header into record 1, with no question asked. Otherwise it checks the header, asks the user,
	 * loads favourites from record 2 and marks them dirty so the next onSave stores them. The
	 * archive store is closed in every case.
	 */
	public final void restoreArchive(final String rsName, boolean overwrite)
	{
		RecordStore archiveStore = null;
		try
		{
	 		archiveStore = openArchiveStore(rsName);
			
			StoredText lastText = null;
			if (overwrite)
			{
				lastText = new StoredText("KCal Favourites".getBytes());
			}
			else
			{
				lastText = parseArchive(archiveStore.getRecord(1));
			}	
			final String archiveText = ArchiveSetsScreen.describeStore(archiveStore);
			final String fullName = rsName + ", " + archiveText;
			if (overwrite ||
				confirm("Restore", "Restore favourites from "+fullName+"?"))
			{
				if (overwrite)
				{
					writeRecordTo(archiveStore, 2, favouritesHamper.toByteArray());
					writeRecordTo(archiveStore, 1, lastText.toByteArray());
				}
				else
				{
					favouritesHamper = 
						HamperStore.fromBytes(this, 
								-2, archiveStore.getRecord(2));
					favouritesHamper.setDirty(true);
				}
			}
		}
		catch (final Throwable thrown)
		{
			throw rethrow(thrown);
		}
		finally
		{
			if (archiveStore != null)
			{
				closeStore(rsName);
			}
		}
	}
	
    public final void removeArchive(final String rsName)
    {
		// Only closes the named store.
		closeStore(rsName);
    }

    // Rethrows any throwable, checked ones too, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T
    {
        // The cast is erased at runtime, so the same object is thrown unchanged; nothing is ever
        // returned, and the return type only lets callers write "throw rethrow(x)", which the
        // compiler accepts as the end of the path.
        throw (T)thrown;
    }
 }
