/*
 * Makes sure five archive record stores named A1 to A5 exist, then shows an intro message with a
 * logo and registers help entries. A "Sets" menu item lists the stores whose names start with "A"
 * and do not end in the store suffix, showing each store's last-modified date. The list built
 * there is kept in setList, and later selection details and the clear command read its selected
 * row, so the list must be shown before either is used. Clearing deletes the selected store and
 * creates it again empty under the same name, and the details view reads the set's name from
 * record 1.
 */
package unnamed;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class ArchiveSetsScreen extends BaseScreen implements MessageTable {

    private List setList;

    public ArchiveSetsScreen(AppHost host) {
        super(host);
    }

    public final void onOpen(boolean wasClosed) {

        try {
            super.onOpen(wasClosed);

            // Indices 0 to 4 give the names A1 to A5.
            for (int set = 0; set < 5; ++set) {
                String key = archiveNameFor(set);
                // Run on every open, so a set that was deleted outside this screen is created
                // again empty.
                ensureStore(key);
            }

            // The logo path is built from the screen name, so a name of X loads /images/XLogo.png.
            queueMessage(getName(), new Object[]{"",
                        new ImageItem(null, loadImage("/images/" + getName() + "Logo.png"),
                        ImageItem.LAYOUT_CENTER, null),
                        "Holds archive sets containing backup copies of data from other applications. "
                        + "When first run, it automatically creates the archive sets which other applications can "
                        + "then use to backup data to or restore data from. All backup and restore action is controlled from the other applications"});

            // the shared table holds key and value in turn
            Object[] entries = MessageTable.ENTRIES;
            // An odd-length table would make entries[n + 1] run past the end of the array.
            for (int n = 0; n < entries.length; n += 2) {
                display.addHelp(entries[n], entries[n + 1]);
            }

        } catch (Exception e) {
            reportError("Open " + null, e);
        }
    }

    protected final String getTitle() {
        return null;
    }

    /**
     * Creates the store when it does not exist yet.
     */
    private void ensureStore(String key) {
      // The open without create is only an existence probe and its result is not kept; the store
      // is closed by name in the finally block whether it was found or just created.
      try {
        try {
            openRecordStore(key, false);
        } catch (RecordStoreNotFoundException ex) {
            openStore(key, true, true, true);
        } finally {
            closeStore(key);
        }
      } catch (final Throwable thrown) {
        // Lets the checked record store exceptions leave this method without a throws clause.
        throw rethrow(thrown);
      }
    }

    /**
     * Index 0 gives "A1" and index 4 gives "A5", matching the five stores made in onOpen.
     */
    public static String archiveNameFor(int setIndex) {
        return "A" + (setIndex + 1);
    }

    /**
     *
     * {@inheritDoc}
     *
     * @param menu a {@link Vector} into which the MenuItem labels should be
     * placed
     */
    protected final void addMenuItems(Vector menu) {

        // Added before the inherited items, so "Sets" comes first in the menu.
        menu.addElement("Sets");
        super.addMenuItems(menu);
    }

    public final String handleCommand(final MenuItem mi) {

        final String label = mi.label;
        String menuName = null;

        // The set list is IMPLICIT, so pressing Enter on a row arrives here as SELECT_COMMAND, and
        // the returned name matches the details branch of handleSelection.
        if (mi.command == List.SELECT_COMMAND) {
            /**
             * handle Enter key press.
             */
            menuName = "Archive Set Details";
        } else if (label == "Clear Archive Set") {
            String key = getSelectedName(setList);
            // A null key skips both the confirmation and the deletion.
            if (key != null && confirm(label, "Do you want to clear " + key + "?")) {
              try {
                // Removes the store and all its records, including record 1, which holds the set
                // name.
                RecordStore.deleteRecordStore(key);
              } catch (final Throwable thrown) {
                throw rethrow(thrown);
              }
                // Recreates the store empty under the same name, so the set stays available for
                // backup after being cleared.
                ensureStore(key);

                display.showAlert(key + " " + "cleared", 2000);
            }

            // Set whether or not the user confirmed; menuName stays null for this command.
            redrawNeeded = true;

        } else {
            menuName = super.handleCommand(mi);
        }
        return menuName;
    }

    public final void handleSelection(MenuItem mi) {

        final String key = mi.key;

        if (key.equals(getName())) {
            mi.content = "Archive Sets OK and available. \n\nExit now to allow use in backup or restore by other applications";
            mi.extra = getMenuItems();
        } else if (key.equals("Sets")) {
            // MIDP returns null rather than an empty array when the suite owns no record stores,
            // hence the null check below.
            final String[] all = RecordStore.listRecordStores();
            final Vector names = new Vector();
            if (all != null) {
                for (int n = 0; n < all.length; ++n) {
                    String name = all[n];
                    // only the archive sets, not the stores ending in the suffix
                    if (!name.endsWith(recordStoreSuffix) && name.startsWith("A")) {
                        names.addElement(name);
                    }
                }
            }

            String[] stores = new String[names.size()];
            // Copies from the end down, but each name keeps its own index, so the order of
            // listRecordStores is kept.
            for (int e = stores.length; --e >= 0;) {
                stores[e] = (String) names.elementAt(e);
            }
            for (int s = 0; s < stores.length; ++s) {
                String name = stores[s];
                // Each row becomes the store name paired with its last-modified date, and every
                // store is opened once to read it.
                stores[s] = formatPair(name, getStoreDetails(name)[0]);
            }

            // Kept in the field so getSelectedName can read the chosen row when a later command or
            // selection arrives.
            setList = new List(null, List.IMPLICIT, stores, null);
            setList.setTitle(key);
            mi.content = setList;
            mi.extra = new Object[]{"Archive Set Details",
                        "Clear Archive Set",
                        backCommand};

        } else if (key.equals("Archive Set Details")) {
            // With no selection the alert is shown and mi is left unchanged.
            final String name = getSelectedName(setList);
            if (name != null) {
                final String[] details = getStoreDetails(name);
                // Reads the result of getStoreDetails by index: 0 is the date, 1 is the size and 2
                // is the set name.
                mi.content = new Item[]{new StringItem("Name", name),
                            new StringItem("Archive Set", details[2]),
                            new StringItem("Last modified", details[0]),
                            new StringItem("Size", details[1])};
                mi.extra = new Object[]{backCommand};
            }
        } else {
            super.handleSelection(mi);
        }
    }

    /**
     * Returns date, size and set name in that order; a missing store is not created here, and its
     * exception is rethrown.
     */
    private String[] getStoreDetails(final String key) {

        RecordStore rs = null;
        //Record numbers begin with 1 not 0
        int recordID = 1;
        String[] result = new String[3];

        try {
            rs = openRecordStore(key, false);
            result[0] = formatDate(new Date(rs.getLastModified()));
            // A store of 2048 bytes shows as "2048b".
            result[1] = "" + rs.getSize() + "b";

            //Get the name of the archive set from the first 
            //record of this store.
            String archiveName = "";
            try {
                byte[] data = null;
                // Record 1 holds the set name; a store with no record 1 throws
                // InvalidRecordIDException, which leaves the name empty.
                if ((data = rs.getRecord(recordID)) != null) {
                    app.StoredText recordData = new app.StoredText(data);
                    archiveName = recordData.getText();

                }
            } catch (InvalidRecordIDException ex) {
                //No first record, so the name stays empty.
            }
            result[2] = archiveName;

        } catch (final Throwable thrown) {
            throw rethrow(thrown);
        } finally {
            // Only a store that was opened is closed, and a failure while closing is dropped so it
            // cannot replace the result or the first exception.
            if (rs != null) {

                try {
                    closeStore(key);
                } catch (Exception ignore) {
                }
            }
        }

        return result;
    }

    private String getSelectedName(List list) {

        String text = null;
        int index = list.getSelectedIndex();
        // getSelectedIndex gives -1 when the list has no selection, and then null is passed to
        // keyPart.
        if (index != -1) {
            text = list.getString(index);
        } else {
            display.showAlert("No selection", 2000);
        }

        return keyPart(text);
    }

    /**
     * On any failure the exception message becomes the description instead, so this method does
     * not throw.
     */
    public static String describeStore(RecordStore rs) {
        String desc;

        try {
            desc = LicenceManager.formatDate(new Date(rs.getLastModified())) + " (" + rs.getSize() + "b)";
        } catch (Exception ex) {
            desc = ex.getMessage();
        }

        return desc;

    }

    // Rethrows any throwable, checked ones too, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast is unchecked, so the throwable leaves as it is. The declared RuntimeException
        // is never returned; it lets callers write "throw rethrow(t)" so the compiler sees that
        // the statement ends there.
        throw (T) thrown;
    }

}
