/*
 * Adds to LicenceManager an application's own record store, named from recordStorePrefix and
 * getName, whose record 1 holds a one-byte-per-setting buffer. A full startApp loads that buffer
 * and then calls onReady, and onSave writes it back. For the Setup screen, onSetup calls
 * refreshChoices, where subclasses pass ItemSlots to editChoices. editChoices shows them and, on
 * OK, stores their values through applyChoices. Screen building runs from populateScreen to
 * prepareScreen, which subclasses override and pass on to super.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.rms.RecordStoreException;

/**
 * The base of an application: its own record store beside the licence store, with its settings
 * in record 1, and the Setup form.
 */
public abstract class BaseLicenceManager extends LicenceManager {

	public static final int choiceType = Choice.EXCLUSIVE;

	public static final Command doneCommand = new Command("Done", Command.OK, 1);

	/**
	 * The application's own record store.
	 */
	protected final String storeName;

	/**
	 * The settings, one byte each, kept in record 1 of storeName.
	 */
	protected byte[] dataBuffer = new byte[100];

	protected BaseLicenceManager(AppHost host) {
		super(host);
		storeName = recordStorePrefix + getName();
	}

	protected String describe(boolean star) {
		return getLicenceLabel();
	}

	public String getLicenceLabel() {
		return isLicensed() ? "" : "(Unlicensed)";
	}

	protected String getVendorName() {
		return getSupportDomain();
	}

	public String getSupportDomain() {
		return "vendor.example";
	}

	protected KeyAlgorithm getCodec() {
		return new CodeHasher();
	}

	public void startApp(boolean quick) {
		super.startApp(quick);
		if (!quick) {
			try {
				openRecordStore(storeName, true);
				// readRecord gives null when record 1 is absent, and then the defaults stay.
				byte[] settings = readRecord(storeName, 1);
				if (settings != null) {
					// A stored record replaces the 100-byte default whole, so the buffer then has
					// the length that was saved.
					dataBuffer = settings;
				}
			} catch (RecordStoreException e) {
				// no settings stored yet: the defaults stay
			}
			// onReady runs only after a full start, once the settings are loaded.
			onReady();
		}
	}

	protected void onSave() {
		super.onSave();
		try {
			writeRecord(storeName, 1, dataBuffer);
		} catch (final Throwable thrown) {
			// rethrow lets checked exceptions from writeRecord leave onSave without a throws
			// clause.
			throw rethrow(thrown);
		}
	}

	protected final void defineSetting(int index, int span, int min) {
		// Writes min across span bytes starting at index, through writeLong.
		writeLong(min, dataBuffer, index, span);
	}

	protected final int readSetting(int index) {
		// Bytes are signed, so a stored 200 reads back as -56; settings hold -128 to 127.
		return dataBuffer[index];
	}

	protected final void writeSetting(int index, int value) {
		// The cast keeps only the low 8 bits, so 300 is stored as 44.
		dataBuffer[index] = (byte) value;
	}

	protected void onSetup() {
		refreshChoices();
	}

	/**
	 * Sub-classes with settings show their slots here through editChoices.
	 */
	protected void refreshChoices() {
	}

	protected final void editChoices(ItemSlot[] slots) {
		Item[] items = new Item[slots.length];
		for (int i = 0; i < slots.length; i++) {
			items[i] = slots[i].setValue(readSetting(slots[i].index));
		}
		if (display.askWithItems("Setup", items,
				new Command[] { DisplayManager.okCommand, DisplayManager.backCommand })
				== DisplayManager.okCommand) {
			applyChoices(slots);
		}
	}

	protected void applyChoices(ItemSlot[] slots) {
		for (int i = 0; i < slots.length; i++) {
			int value = slots[i].readValue();
			// Integer.MIN_VALUE means the slot has no value to take, and that setting stays
			// unchanged.
			if (value != Integer.MIN_VALUE) {
				writeSetting(slots[i].index, value);
			}
		}
	}

	public final void populateScreen(MenuItem screen) {
		prepareScreen(screen);
	}

	/**
	 * Sub-classes prepare their own screens here and pass the others on to super.
	 */
	protected void prepareScreen(MenuItem screen) {
		// This calls LicenceManager's populateScreen, so screens the subclass leaves alone are
		// still built there; calling this.populateScreen would loop back into prepareScreen.
		super.populateScreen(screen);
	}

	// Rethrows any throwable, checked ones too, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
