/*
 * Keeps an application's licence state in a small byte block saved in a record store, and runs the
 * application's main loop on its own thread. startOrResume calls startApp. On a full start,
 * startApp loads or creates the block through loadData, works out daysLeft from the stored expiry
 * day, queues notices and starts a thread running run(). run() acts on the shared state field: 1
 * shows notices and checks expiry, 2 restarts, 3 and 7 open screens, and 10 uninstalls.
 * handleCommand and populateScreen answer menu choices and build screens through DisplayManager,
 * and typed keys go through processCode into runEngineerCommand, which edits the block that
 * saveAll writes back.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Subclasses must supply describe, getVendorName, getSupportDomain and getCodec, and may override
 * onReset, onSave, onSetup, getDaysLimit, getProductId, supportsUpgrade, addMenuItems and
 * handleCommand.
 */
public abstract class LicenceManager implements StateListener, Runnable, AppController {

	private static String[] labels = null;

	/**
	 * Set when run() finds the licence expired, so the Licence Menu screen offers no Back. It is
	 * cleared when the uninstall dialog sends the user to that menu.
	 */
	private boolean menuLimited;
	private boolean unusedFlag = false;
	private boolean paused = false;

	/**
	 * Command type given to the last Unlock command in the static block; changed from 2 to 1 when
	 * the microedition.platform property contains the checked maker name.
	 */
	private static int platformCode = 2;

	private static final Command exitCommand =	new Command("Exit", Command.BACK, 3);
	private static final Command aboutCommand =	new Command("About", Command.HELP, 31);

	private static Command okCommand = DisplayManager.okCommand;

	protected static final Command yesCommand =	new Command("Yes", Command.OK, 1);
	protected static final Command noCommand =	new Command("No", Command.CANCEL, 1);

	public static final Command backCommand = DisplayManager.backCommand;

	protected static final Command setupCommand =	new Command("Setup", Command.SCREEN, 20);

	private static final Command licenceMenuCommand = new Command("Licence Menu", Command.SCREEN, 21);

	protected static final Command resetCommand =	new Command("Reset to defaults", Command.HELP, 25);

	private Command upgradeCommand = new Command("Upgrade", Command.SCREEN, 21);

	/**
	 * A single Calendar shared by all callers of formatDate, which locks it while reading fields.
	 */
	private static Calendar calendar = Calendar.getInstance();

	/**
	 * Images keyed by resource name. A failed load is not cached, so it is tried again on the next
	 * call.
	 */
	private static Hashtable imageCache = new Hashtable();

	private static final CodeHasher helper = new CodeHasher();

	private AboutItems aboutItems;
	/**
	 * Times of the last four About requests, oldest first; populateScreen shifts them left on each
	 * request.
	 */
	private long[] aboutTimes = new long[4];

	protected DisplayManager display;
	protected boolean redrawNeeded;

	/**
	 * Every store opened through this class, by name; getStore, closeStore and stop work only on
	 * stores registered here.
	 */
	private Hashtable recordStores = new Hashtable();

	protected String recordStorePrefix = " RS";

	protected String recordStoreSuffix = "ERS";

	private String storeName;
	/**
	 * The licence block, 100 bytes when fresh. Byte 0 is a marker, 1-2 the record version, 3-10
	 * the creation time, 15 the licence type, 16-19 the device code, 20-27 the time of the last
	 * notice, 29-30 the licensed-until day, 31-34 the uninstall code, 35 the licence kind (0 none,
	 * 1, 2 or 3), and 36-37 the day a key was applied. Bytes from 40 onward get random padding on
	 * save.
	 */
	private byte[] data;

	private boolean dirty = false;

	private int phoneCode;
	private Vector pendingMessages;
	/**
	 * Licensed-until day minus today's day number. It may be zero or negative, which
	 * licenceExpired and addMenuItems test.
	 */
	private int daysLeft;
	private boolean licenceValid;
	private long demoEnd;
	/**
	 * Milliseconds to sleep after an invalid code. It starts at 2000, grows by half on each
	 * failure up to 60000, and goes back to 2000 after a valid code.
	 */
	private int retryDelay = 2000;

	private Thread thread;
	/**
	 * Work selector read by run(): 1 checks and idles, 2 restarts, 3 opens Engineer Mode, 7 opens
	 * Licence Menu and 10 uninstalls. Any other value only sleeps.
	 */
	private int state = 1;
	/**
	 * False while startOrResume is inside startApp, so run() sleeps in 50 ms steps until the start
	 * completes.
	 */
	private boolean active = false;
	/**
	 * Time of the last full start. Its initial 0 makes the first startOrResume a full start.
	 */
	private long lastCheck = 0;
	private boolean stopped = false;
	protected boolean suspended = false;
	private String cachedPhoneId;
	public static int mode = 1;
	/**
	 * Set to true by licenceExpired when the build-date limit has passed; the shown code never
	 * clears it.
	 */
	private boolean trialExpired = false;
	protected byte licenceType = 0;
	protected AppHost midlet;
	private Alert alert = null;
	/**
	 * Entry field of the most recent code screen. handleCommand reads it on OK, and populateScreen
	 * copies its text into the next one.
	 */
	private TextField codeField;
	private List licenceList;

	static {
		// Builds the numbered message table shared through ErrorMessages.shared; processCode
		// reports bad keys with number 3204 from this table.
		ErrorMessages sm = new ErrorMessages();

		sm.addMessage(1, "Error");

		sm.addMessage(1010, "Invalid email address. " +
		"Your email address must be supplied so that we can issue the correct " +
		"licence key or send you a trial key");

		sm.addMessage(10, "Service unavailable, " +
				"please try later");

		sm.addMessage(32, "Registration failed to process your details, please contact vendor");

		sm.addMessage(3207, "Network access " +
				"permission was denied. We can not issue licence keys " +
				"directly to your phone, without network access. You may " +
				"send a request by email instead.");

		sm.addMessage(3251, "Temporary licence key issued");

		sm.addMessage(3201, "Licence has expired or has been installed on another device, please contact vendor");

		sm.addMessage(3204, "Bad licence code");
		sm.addMessage(3205, "Missing purchase reference");
		sm.addMessage(3252, "A temporary licence has already been issued");
		sm.addMessage(3203, "Registration for this product is not possible, please contact vendor");
		sm.addMessage(3202, "Email address must be the same as that used for purchase");
		sm.addMessage(3208, "Invalid Phone Code");

		sm.addMessage(3260, "Please enter your email address");
		sm.addMessage(3253, "and your Purchase Reference.");
		sm.addMessage(3261, "if you would like a trial key to be sent to you");
		sm.addMessage(3263, "Press OK to register anonymously for a free trial");
		sm.addMessage(3262, "You can also request a key at");
		sm.addMessage(3254, "Full licences can be purchased from");
		sm.addMessage(3255, "This application requires a licence or registration key. " +
			"Set your full or trial licence key if already known, or request a " +
			"full or trial licence key now");

		sm.addMessage(3257, "A temporary licence has been issued pending completion of purchase");
		sm.addMessage(3206, "Purchase not completed successfully");
		sm.addMessage(3258, "Licence key issued");
		sm.addMessage(3259, "Licence key reissued");
		sm.addMessage(3266, "Licence status updated");
		sm.addMessage(3264, "The trial period has ended and we hope " +
				"that you have found this usefull. We do not provide free " +
				"applications, but instead charge a fee, kept to a small " +
				"fraction of the cost of a mobile phone device or phone " +
				"operator payment plan. This enables us to continually " +
				"improve our products, provide support for new devices and develop new applications.");

		sm.addMessage(3265, "Update to full version now?");

		sm.addMessage(34, "");

		sm.addMessage(39, "");

		sm.addMessage(3901, "Please visit our shop");
		sm.addMessage(3902, "Please contact vendor");
		sm.addMessage(3903, "by email to");
		sm.addMessage(3904, "Please check your email and follow the instructions given");

		ErrorMessages.shared = sm;

		// On a matching platform, changes the command type used for the last Unlock command below.
		String platform = null;
		// Sony-Ericsson
		if ((platform = System.getProperty("microedition.platform")) != null
				&& platform.toLowerCase().indexOf("sonyericsson") >= 0)
			platformCode = 1;

		new Command("Uninstall Licence", 1, 21);
		new Command("Lock", 1, 20);
		new Command("Unlock", 1, 1);
		new Command("Unlock", platformCode, 1);
	}

	private LicenceManager() {
	}

	public final AppHost getMidlet() {
		return midlet;

	}

	/**
	 * midlet must be assigned first because getName reads the application name from it.
	 * reportError always rethrows, so a failure here aborts construction after the error is shown.
	 */
	protected LicenceManager(AppHost host) {
		this.midlet = host;

		storeName = getName() + recordStoreSuffix;

		display = DisplayManager.create(this);

		aboutItems = new AboutItems(this, midlet.getAppInfo());

		display.addDescription("Licence Menu", "License the application.");

		try {
			getName();
		} catch (Throwable th) {
			reportError("load", th);
		}

	}

	/**
	 * Adds a line only for an installed key with 1 to 3649 days left. For example, 30 days adds 30
	 * × 86,400,000 ms to the current time.
	 */
	public final void addLicensedUntil(Vector info) {
		if (data[35] > 0 && daysLeft < 3650 && daysLeft > 0) {
			Date d = new Date();
			long expiry = d.getTime() + daysLeft * 1000L * 60L * 1440L;
			d.setTime(expiry);
			info.addElement("\nLicensed until " + d);
		}
	}

	/**
	 * Clearing thread makes run() leave its loop at the next identity check. The save runs before
	 * the stores are closed because saveSecure writes through getStore. Errors are swallowed, and
	 * the method always returns true.
	 */
	public final boolean stop(boolean destroy) {
		thread = null;
		try {
			saveAll();
			for (Enumeration e = recordStores.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				closeStore(key);
			}
			display.setListener(null);
		} catch (Error t) {
			// errors while shutting down are ignored
		}
		return true;

	}


	/**
	 * Skipped when no store is open or when saveAndStop already ran, so stop after saveAndStop
	 * does not save twice. The two saves are tried and reported separately.
	 */
	private void saveAll() {
		if (recordStores.size() != 0 && !stopped) {
			try {
				saveSecure();
			} catch (Exception e) {
				display.setStatus("Save ERS failed");
				e.printStackTrace();
			}

			try {
				onSave();
			} catch (Exception e) {
				display.setStatus("Save RS failed");
				e.printStackTrace();
			}
		}
	}

	private void saveSecure() throws Exception {
		if (this.data != null) {

			// scatter random padding over the unused tail of the data block
			Random r = new Random();
			// Each step advances by the absolute random value modulo 8. Even random values write
			// zero, and odd ones write their low byte.
			for (int k = 40; k < this.data.length; ) {
				int n = r.nextInt();
				int value = n;
				if (n % 2 == 0)
					value = 0;
				this.data[k] = (byte) value;
				if (n < 0)
					n = -n;
				k += n % 8;
			}

			// The block is wrapped with a fresh random long and serialized, and the same bytes are
			// written to records 1 and 4, which startApp reads in that order.
			EncryptedBlock block = new EncryptedBlock(new Random().nextLong(), this.data);
			BlockSerializer s = new BlockSerializer();
			byte[] raw = s.serialize(block);
			RecordStoreException e = null;
			// the same block is kept in two records so that one can serve as a backup
			int[] slots = { 1 , 4 };

			// A later successful write clears an earlier failure, so only a failure on the last
			// slot is rethrown.
			for (int i=0; i < slots.length; i++){
				try {
					writeRecord(storeName, slots[i], raw);
					e = null;
				} catch (RecordStoreException ex) {
					e = ex;
				}
			}
			if (e != null) {
				throw e;
			}
		}
	}

	protected void onReady() {
		// null default action
	}

	protected void onSave() {
		// null default action, over-ride to catch save notification
	}

	/**
	 * Registers the store so that readRecord, writeRecord, stop and closeStore can reach it.
	 */
	protected final RecordStore openRecordStore(String name, boolean create)
			throws RecordStoreException {
		RecordStore rs = midlet.openRecordStore(name, create);
		recordStores.put(name, rs);
		return rs;

	}

	protected final RecordStore openStore(String name, boolean create,
			boolean writable, boolean reset) throws RecordStoreException {
		RecordStore rs = midlet.openRecordStoreWithFlags(name, true, true, true);
		recordStores.put(name, rs);
		return rs;

	}

	protected final RecordStore openRecordStore(String name, String aid,
			String extra) throws RecordStoreException {
		RecordStore rs = midlet.openRecordStore(name, aid, extra);
		recordStores.put(name, rs);
		return rs;

	}

	/**
	 * Only stores opened through this class are found; any other name throws
	 * RecordStoreNotOpenException.
	 */
	public final byte[] readRecord(String name, int id) throws RecordStoreException {
		RecordStore rs;
		byte[] record = null;
		if ((rs = getStore(name)) != null) {
			record = rs.getRecord(id);
		} else {
			throw new RecordStoreNotOpenException(name + " not yet open");
		}
		return record;

	}

	public final void writeRecord(String name, int id, byte[] data) throws RecordStoreException {

		RecordStore rs;
		if ((rs = getStore(name)) != null) {
			writeRecordTo(rs, id, data);
		} else {
			throw new RecordStoreNotOpenException(name + " not known to midlet");
		}
	}

	/**
	 * An id below the store's next id overwrites that record, with null written as empty. An id of
	 * -1 appends. A higher id is reached by adding empty records: with next id 3 and id 5, records
	 * 3 and 4 are added empty and the data becomes record 5.
	 */
	public static void writeRecordTo(RecordStore rs, int id, byte[] data) throws RecordStoreException {
		int length = data != null ? data.length : 0;
		int nextId = rs.getNextRecordID();
		if (id == -1)
			id = nextId;
		if (nextId > id) {
			rs.setRecord(id, data != null ? data : new byte[0], 0, length);
		} else {
			// pad with empty records up to the requested id
			while (nextId < id) {
				rs.addRecord(null, 0, 0);
				++nextId;
			}
			rs.addRecord(data, 0, length);
		}
	}

	protected void onReset() {
	}

	protected final RecordStore getStore(String name) {
		return (RecordStore) recordStores.get(name);
	}

	/**
	 * Close errors are ignored, but the name is always removed from the table, so getStore returns
	 * null afterwards.
	 */
	protected final void closeStore(String name) {
		RecordStore store;
		if ((store = getStore(name)) != null) {
			try {
				store.closeRecordStore();

			} catch (Exception e) {
			}
			recordStores.remove(name);
		}
	}


	/**
	 * active is restored in finally so run() resumes even if startApp throws. lastCheck only
	 * advances after a full start succeeds.
	 */
	public final void startOrResume() {

		try {
			active = false;
			// a full start is made at most once a day
			boolean q = true;
			long now;
			if ((now = System.currentTimeMillis()) > lastCheck + (long) 86400 * 1000L)
			{
				q = false;
			}

			startApp(q);
			if (!q) lastCheck = now;
		} finally {
			active = true;
		}
	}

	public void startApp(boolean quick) {
		new StringBuffer().append("MA startApp q=").append(quick).toString();

		if (!quick) {
			new StringBuffer().append("MA startApp auto=").append(paused).toString();
			display.setStatus("Loading");
		}
		// A quick start skips loading and keeps the existing data block and pendingMessages.
		paused = false;
		display = display.refresh();
		display.setListener((StateListener) this);

		String demoMessage = null;

		// pendingMessages is created before the store is read because queueMessage and loadData's
		// init codes add to it. Record 1 is read first and record 4 is the fallback. If neither
		// exists, raw stays null and loadData builds a fresh block.
		if (!quick) {
			pendingMessages = new Vector();
			byte[] raw=null;

			try {
				RecordStore store = openRecordStore(storeName, true);
				try {
					try {
						raw = store.getRecord(1);
					} catch (RecordStoreException e) {
						raw = store.getRecord(4);
					}
				} catch (RecordStoreException e) {
					display.setStatus("Initializing");
				}
			} catch (RecordStoreException e) {
				queueMessage("Information", "Create ERS failed - "  + e);
			}

			data = loadData(raw);
		}

		if (!quick) {

			licenceValid = false;

			int licensedUntil;

			// Zero means no expiry has been stored yet, so one is derived from getDaysLimit and
			// written.
			if ((licensedUntil = (int) readLong(data, 29, 2)) == 0) {
				licensedUntil = writeDate(getDaysLimit(), data);
			}

			// For example, a stored day of 20010 and today 20000 give 10 days left, which shows no
			// countdown; 5 days left would.
			daysLeft = licensedUntil - today();
			int type = data[35];

			if (daysLeft <= 0) {
				licenceValid = false;
				if (!licenceExpired()) {
					demoMessage = "To continue using this application, a licence is required.";
				} else {
					if (!licenceValid) {
						demoMessage = "This application requires a licence key.";
					}
				}
			} else if (daysLeft < 7) {

				// Kind 2, which an "sl" code sets, gets no countdown warning.
				if (type != 2) {
					demoMessage = new StringBuffer()
							.append("This application will stop working in ")
							.append(daysLeft).append(" day").append(
									daysLeft == 1 ? "." : "s.").toString();
				}
			} else {
				if (!isLicensed()) {
					demoMessage = unlicensedMessage();
				}
			}

			// The notice is only queued; run() shows it on its next state-1 pass.
			if (demoMessage != null) {
				queueMessage("Information", new Object[] {
						demoMessage + "\n\nLicences can be obtained from ",
						new Integer(3401),
						"http://vendor.example/shop.html" });
			}

			licenceType = data[15];

			if (supportsUpgrade()) {
				long lastUpgradeCheck;
				// Uses the time of the last shown notice, or the creation time if no notice has
				// ever been shown.
				if ((lastUpgradeCheck = readLong(data, 20, 8)) == 0) {
					lastUpgradeCheck = readLong(data, 3, 8);
				}

				// 90 days since the last upgrade notice
				if (System.currentTimeMillis() - lastUpgradeCheck > 7776000000L
						&& pendingMessages.size() == 0)
				{
					String info = upgradeInfo();
					DisplayManager.log(info);
					queueMessage("Information", info);
				}
			}
		}

		// Both full and quick starts start a new thread. Assigning thread makes any earlier run()
		// loop end at its next identity check.
		state = 1;
		stopped = false;
		thread = new Thread(this);

		thread.start();

	}

	public boolean supportsUpgrade() {
		return false;
	}

	public byte defaultLicenceType() {
		return 127;
	}

	/**
	 * Builds the page name from the main class's simple name in lower case plus "upg.html". For
	 * example, a.b.Foo gives fooupg.html.
	 */
	public String upgradeInfo() {
		String className = midlet.getMainClassName();
		// remove package prefix

		int p = className.lastIndexOf('.');
		return "Please visit http://vendor.example/shop/" +
				className.substring(p + 1).toLowerCase() + "upg.html"
				+ " for upgrade information";
	}

	/**
	 * Apart from the build-date check for kinds 0 and 3, a licence expires only at three days past
	 * its date. daysLeft -2 is still valid, and -3 is expired.
	 */
	private boolean licenceExpired() {
		byte type;

		// unlicensed or trial copies stop 183 days after the build date
		if ((type = data[35]) == 0 ||
				type == 3) {
			long buildDate = AboutItems.getBuildDate().getTime()
			+ 15811200000L;
			if (System.currentTimeMillis() > buildDate) {
				return trialExpired = true;
			}
		}

		return daysLeft + 3 <= 0;
	}

	/**
	 * The non-short-circuit & always calls licenceExpired, so trialExpired can be set even when no
	 * key is installed.
	 */
	protected final boolean isLicensed() {
		boolean licenceKeyInstalled = data[35] > 0;

		return licenceKeyInstalled & !licenceExpired();
	}

	protected String unlicensedMessage() {
		return "This application is not yet licenced. Functionality may be restricted.";
	}

	/**
	 * A null input builds a fresh block. Otherwise the input is deserialized; if that fails, the
	 * raw bytes are kept only when they start with the marker, and are replaced by a fresh block
	 * if not. A version below 2 also forces a fresh block, and any other version is rewritten as
	 * 3. this.data is set before applyInitCode because the commands it runs act on this.data.
	 */
	private byte[] loadData(byte[] data) {
		if (data == null) { // first ever run
			data = new byte[100];
			writeLong(118, data, 0, 1);
			writeLong(3, data, 1, 2); // record version
			writeLong(0, data, 11, 4);
			writeLong(System.currentTimeMillis(), data, 3, 8);

			data[39] = 1;

			generateDeviceId(data);

			this.data = data;

			applyInitCode("IslColdValue");
		} else {
			try {
				BlockSerializer s = new BlockSerializer();
				EncryptedBlock block = (EncryptedBlock) s.deserialize(data);
				data = (byte[]) block.getValue();
			} catch (Exception e) {
				if ((int) readLong(data, 0, 1) != 118) {
					data = loadData((byte[]) null);
				}
			}

			if ((int) readLong(data, 1, 2) < 2) {
				data = loadData((byte[]) null);
			} else {
				writeLong(3, data, 1, 2);
			}

			this.data = data;

			applyInitCode("IslWarmValue");
		}
		return data;
	}

	/**
	 * The code text comes from the system property with the given name and is checked against a
	 * fixed phone code text. On failure a notice is queued and the calling thread sleeps 30
	 * seconds.
	 */
	private void applyInitCode(String key) {
		String update;
		if ((update = System.getProperty(key)) != null) {
			try {
				processCode("2475475", update);
			} catch (Exception e) {
				queueMessage("", "Invalid Initialization code 1");
				try {
					Thread.currentThread().sleep(30000L);
				} catch (InterruptedException e1) {
				}
			}
		}
	}

	protected int getDaysLimit() {
		return Integer.MAX_VALUE;
	}

	/**
	 * Whole days since the epoch, counted in UTC milliseconds.
	 */
	private static int today() {
		return (int) (System.currentTimeMillis() / ((long) 86400 * 1000L));

	}

	/**
	 * A positive limit is an absolute day number. Zero or a negative limit counts from today:
	 * today 20000 and limit -30 give 20030, and limit 0 gives 20000, so daysLeft is 0. Only the
	 * low 16 bits are stored.
	 */
	private int writeDate(int daysLimit, byte[] data) {
		int today = today();
		int dateValue = daysLimit <= 0 ? today - daysLimit : daysLimit;
		writeLong(dateValue, data, 29, 2);
		daysLeft = dateValue - today;
		return dateValue;
	}

	protected Displayable createDisplayable() {
		return new Form(getName());
	}

	/**
	 * The stopped flag makes repeated calls do nothing and keeps run() idle until startApp clears
	 * it.
	 */
	public final void saveAndStop() {
		if (!this.stopped) {
			saveAll();
			display.refresh();
			stopped = true;
		}
	}

	/**
	 * Setting state 2 makes run() restart the application on its next pass, after onReset has
	 * changed the settings.
	 */
	protected final void resetSettings() {
		if (confirm("Reset to defaults", "Do you want to reset all settings?"
				)) {
			display.setStatus(null);

			onReset();

			state = 2;

		} else {
			state = 1;
		}
	}


	/**
	 * startOrResume does a quick start, reusing the loaded block, unless a day has passed since
	 * the last full start.
	 */
	private void restartApp() {
		thread = null;
		display.setStatus("Restarting");

		saveAndStop();

		try {
			startOrResume();
		} catch (Throwable th) {
			reportError("restart", th);
		}
	}

	/**
	 * Builds the main menu; sub-classes add their items in addMenuCommands
	 */

	protected final Vector getMenuItems() {
		Vector menu = new Vector();
		addMenuItems(menu);
		return menu;
	}

	/**
	 * Licence Menu is offered while no valid key is installed or fewer than 14 days remain.
	 */
	protected void addMenuItems(Vector menu) {
		menu.addElement(aboutCommand);
		if (supportsUpgrade()) {
			menu.addElement(upgradeCommand);
		}
		if (!isLicensed() || daysLeft < 14) {
			menu.addElement(licenceMenuCommand);
		}

		menu.addElement(exitCommand);
		menu.addElement(resetCommand);
	}

	/** sub-classes should over-ride to handle commands specific to them */
	public String handleCommand(MenuItem item) {
		String nextScreen = null;
		// label and key are compared with == against literals, so callers must pass these same
		// constant strings.
		final String key = item.label;
		final String type = item.key;

		if (key == "Exit") {
			exitApp();
			state = 1;
		} else if (item.command == DisplayManager.linkCommand) {
			Item secondaryItem;
			if ((secondaryItem = item.secondaryItem) != null
					&& secondaryItem instanceof StringItem) {
				String url = ((StringItem) secondaryItem).getText();
				if (midlet.platformRequest(url)) exitApp();
			}
		} else if (key == "Uninstall Licence") {
			uninstallLicence();
		} else if (key == "Stop Demo") {
			demoEnd = 0;
		} else if (key == "Reset to defaults") {
			resetSettings();
		} else if (key == "Setup"){
			onSetup();
			redrawNeeded = true;
		} else if (type == "Licence Menu"
				&& (key == "OK" || item.command == List.SELECT_COMMAND)) {
			// The selected list entry, such as "Set Licence Key", becomes the name of the next
			// screen.
			nextScreen = licenceList.getString(licenceList.getSelectedIndex());
		} else if ((type == "Engineer Mode" ||
			type == "Set Licence Key" ||
			type == "Upgrade"
		) && key == "OK") {
			String codeType = codeField.getLabel();
			String code = codeField.getString();
			String codeTypeText;

			if (code.length() == 0) {
				nextScreen = "Back";
			} else {
				try {
					// processCode returns text for information codes and null for codes it
					// applied.
					codeTypeText = processCode(getPhoneCodeText(), code);

					retryDelay = 2000;

					// Applying a key schedules a restart (state 2) so the changed block takes
					// effect; Engineer Mode only goes back.
					if (item.key != "Engineer Mode") {
						state = 2;
						nextScreen = "Main";
					} else {
						nextScreen = "Back";
					}

					if (codeTypeText == null) {
						codeTypeText = codeType + " OK";
					}

				} catch (Exception e) {
					codeTypeText = "Invalid " + codeType + "!\n";
					// each failed attempt lengthens the wait before the next one
					int delay = retryDelay;
					if (delay > 5000) {
						codeTypeText += "WARNING Invalid entries may damage the application";
					}
					retryDelay = retryDelay * 3 / 2;
					if (retryDelay > 60 * 1000) retryDelay = 60 * 1000;
					Displayable confirm = display.createAlert(new MenuItem(key,
							codeTypeText));
					display.show(8, confirm);

					try {
						Thread.currentThread().sleep(delay);
					} catch (InterruptedException ex) {
						throw throwUnchecked(ex);
					}
					nextScreen = "Back";

					codeTypeText = null;
				}
				if (codeTypeText != null) {
					showMessage(type, codeTypeText);
				}
			}
		} else if (key != "Timeout") {
			state = 1;
		}
		return nextScreen;
	}

	protected final void setState(int state){
		this.state=state;
	}


	public void run() {

		int idleDelay = 1000;

		redrawNeeded = true;

		while (Thread.currentThread() == thread) {

			try {
				// Sleeps in 50 ms steps while startApp runs or after stop has cleared thread.
				if (thread == null || active == false)
				{
					Thread.currentThread().sleep(50);
					continue;
				}
				long loopDelay = idleDelay;

				if (Thread.currentThread() == thread) {

					if (loopDelay < 0) loopDelay = 0;

					if (stopped || paused) {
						Thread.currentThread().sleep(idleDelay);
					} else {
						switch (state) {

						case 1:

							// Each shown notice stamps offset 20, which startApp's 90-day upgrade
							// check reads.
							if (pendingMessages.size() > 0) {
								while (pendingMessages.size() > 0) {
									Object[] info = (Object[]) pendingMessages.elementAt(0);
									pendingMessages.removeElementAt(0);

									display.showNotice(new MenuItem((String) info[0], info[1],
											DisplayManager.infoType));
									writeLong(System.currentTimeMillis(), data, 20,
													8);
								}
								state = 1;
							}

							int lockImei;
							// A stored uninstall code switches to state 10 on every pass, so the
							// uninstall dialog keeps coming back.
							if ((lockImei = (int) readLong(data, 31, 4)) != 0) {
								state = 10;
							} else {
								boolean licenceExpired;
								if ((licenceExpired =
										licenceExpired()) && trialExpired) {
									showMessage("Information",
											"Trial date exceeded. Please contact " +
											getSupportDomain() +
											" for a new version");
								}

								if (licenceExpired) {
									menuLimited = true;

									state = 7;
								}
							}
							if (loopDelay < 1) loopDelay = 1;
							// loopDelay is at least 1 and normally 1000 ms here.
							display.waitForEvent(null, (int) loopDelay);
							break;

						case 2:
							state = 1;
							restartApp();
							break;

						case 3:
							display.openScreen(this, "Engineer Mode");
							redrawNeeded = true;
							state = 1;
							break;

						case 7:
							display.openScreen(this, "Licence Menu");
							break;

						case 10:
							uninstallLicence();
							break;

						default:
							Thread.currentThread().sleep(loopDelay);
						}
					}
				}

				// Once stopped, the host is told through onStopped instead of a screen being
				// drawn. The main screen is built by populateScreen under the application name.
				if (Thread.currentThread() == thread && redrawNeeded) {
					redrawNeeded = false;
					if (stopped) {
						midlet.onStopped();
						continue;
					}
					final MenuItem screen = new MenuItem(getName());
					try {
						populateScreen(screen);
						screen.flags |= 0x10;
						display.showScreen(screen);
					} catch (Exception e) {
						display.showError(screen.key, e);
					}
				}
			} catch (RetryException err) {
				if (state != 1) {
					state = 1;
					continue;
				}
				break;
			} catch (Throwable err) {
				// Errors from a replaced thread are dropped; the current thread shows them and
				// returns to state 1 with a redraw.
				if (Thread.currentThread() == thread) {
					String tag = "process " + state;
					try {
						display.showError(tag, err);
					} catch (Exception e1) {
						System.out.println("run exception " + err);
					}
					state = 1;
					redrawNeeded = true;
				}
			}
		}
	}

	protected void onSetup() {
		// Setup mode
	}

	private void exitApp() {
		stop(true);
		midlet.notifyDestroyed();
	}

	private void uninstallLicence() {
		int uninstallCode;
		// Acts only when no uninstall code is stored and a valid key is installed. Otherwise it
		// goes straight to showing the stored code.
		if ((uninstallCode = (int) readLong(data, 31, 4)) == 0 && isLicensed()) {
			if (!confirm("Uninstall Licence", "WARNING - " +
					"This will uninstall the licence and disable " +
					getName() + ", confirm?")) {
				state = 1;
				return;
			} else {
				byte[] d = data;

				// Setting phoneCode to 0 makes getPhoneSeed recompute it from the newly written
				// device code. The expiry is set to today and the kind to 0.
				phoneCode = 0;
				generateDeviceId(d);

				int phoneSeed = getPhoneSeed();

				uninstallCode = new CodeHasher().hashWithSeed(phoneSeed, getName());
				writeLong(uninstallCode, d, 31, 4);

				writeDate(0, d);
				data[35] = 0;
			}
		}

		if (uninstallCode != 0) {
			Command option;
			// Licence Menu returns to state 7 with Back allowed, Exit ends the application, and
			// Back changes nothing.
			if ((option =
				 display.askWithItems(
					"Licence Removed",
					new Item[] {
						new StringItem(
							getName(), null),
							new StringItem(
					       "Phone Code",
					       getPhoneCodeText()),
							new StringItem(
					"Uninstall Code",
					""
					+ uninstallCode
					+ "\n")},
					new Command[] {
						  licenceMenuCommand,
						  exitCommand,
						  backCommand	}))
			    == licenceMenuCommand) {
				menuLimited = false;
				state = 7;

			} else if (option == exitCommand) {
				exitApp();
			}
		}
	}

	/**
	 * Tries, in order: "gpj" information codes, where "gpj001" parses 1 and returns the phone code
	 * and product sum; decoding the text as a key; reading it as a decimal number, converting it
	 * to hex characters and decoding that; and comparing the number with hashes of the device id.
	 * Any throwable becomes LicenceException 3204.
	 */
	private final String processCode(String phoneCodeText, String code)
			throws LicenceException {

		try {
			code = code.toLowerCase();
			char[] chars = code.toCharArray();

			// "gpj" codes request information instead of changing the licence
			if (chars[1] == 'p' && chars[2] == 'j' && chars[0] == 'g') {
				switch (Integer.parseInt(code.substring(3, Math.min(code.length(), 6)))) {
					case 1:
						return (getPhoneCodeText()) + " " + CodeHasher.sumChars(getProductId());
				}
			}

			String saved = null;

			try {
				saved = decodeKey(phoneCodeText, code);
			} catch (Exception e) {
				try {
					saved = decodeKey(phoneCodeText, CodeHasher.toHexChars(Long.parseLong(code)));
				} catch (Exception e2) {
					try {

						String imei;
						if ((imei = getImei()) == null) {
							return "Failed to read your IMEI or PIN, please send your Phone Code: " +
								getPhoneCodeText()
									+ " and Handango purchase details"
									+ " to support@"
									+ getSupportDomain();
						}


						int u = Integer.parseInt(code);
						StringBuffer stripped = new StringBuffer(CodeHasher.digitsOnly(imei));
						// A 15-digit id is also tried with a hyphen before its last digit:
						// 123456789012345 becomes 12345678901234-5.
						if (stripped.length() == 15) stripped.insert(14, "-");

						if (u == computeCodeHash(imei) || u == computeCodeHash(stripped.toString())) {
							saved = CodeHasher.prefixHighBit("l");
						}
					} catch (Exception f) {
					}
				}

				if (saved == null) throw e;
			}

			// The appended marked sentinel flushes the last command. For example, a marked s, a
			// marked u and then x give the commands "s" and "ux".
			code = saved + '\u0080';

			// a character with the high bit set starts the next command
			StringBuffer cmd = new StringBuffer();
			for (int k = 0; k < code.length(); k++) {
				char c = code.charAt(k);
				if ((c & 0x80) == 0x80) {
					if (cmd.length() > 0) {
						runEngineerCommand(cmd.toString());
						cmd.setLength(0);
					}
					c &= 0x7F;
				}
				cmd.append(c);
			}
			return null;
		} catch(Throwable t){
			throw new LicenceException(3204, null);
		}
	}

	// commands: d, s, ul, v, w, l, sl, t, u
	private final void runEngineerCommand(String code) throws Exception {

		if (data == null) throw new Exception("Missing ERS");


		// The store is closed before it is deleted, and loadData then builds and assigns a fresh
		// block.
		if (code.equals("d")) {
			closeStore(storeName);
			midlet.deleteRecordStore(storeName);
			data = loadData((byte[]) null);
		} else if (code.equals("s")) {

			saveSecure();
		} else if (code.equals("ul")) {
			uninstallLicence();
		} else if (code.startsWith("v")) {
			// Two hex digits give the address and one hex digit the count: "v1f4" shows the 4
			// bytes from 0x1f.
			String addressAndLength = code.substring("v".length());
			int address =
				Integer.parseInt(addressAndLength.substring(0, 2), 16);
			int length =
				Integer.parseInt(addressAndLength.substring(2, 3), 16);
			StringBuffer values = new StringBuffer();
			for (int k = address; k < address + length; k++) {
				int a = data[k] & 0xff;
				values.append((a<0x10? " 0":" ") + Integer.toHexString(a));
			}

			showMessage(
				"Engineer View",
				new Item[] {
					new StringItem(
						Integer.toHexString(address),
						values.toString()
					)
				}
			);
		}
		else if (code.startsWith("w")) {
			// Pairs of hex digits after a two-digit address are stored at consecutive offsets:
			// "w4001ff" sets data[0x40] to 1 and data[0x41] to 0xff.
			String addressAndData = code.substring("w".length());
			int address =
				Integer.parseInt(addressAndData.substring(0, 2), 16);

			for (int k = 2; k < addressAndData.length(); k += 2) {
				String newData = addressAndData.substring(k);

				if (newData.length() > 2) {
					newData = newData.substring(0, 2);
				}

				int stuff = Integer.parseInt(newData, 16);

				data[address++] = (byte) stuff;
			}

		}
		else if (code.startsWith("l") || code.startsWith("sl")
			|| code.startsWith("t")) {
			String type = "l";

			if (code.startsWith("sl")) {
				type = "sl";
			} else if (code.startsWith("t")) {
				type = "t";
			}

			// 32767 is the default absolute expiry day, which writeDate stores directly because it
			// is positive.
			int licensedUntil = 32 * 1024 - 1;
			if (code.equals("l")) {
				licenceType = 0;
				data[15] = licenceType;
			} else {
				String rest = code.substring(type.length());

				if (rest.length() == 2) {
					licensedUntil = CodeHasher.pairCode(rest);
				} else if (type == "l" && rest.length() == 1) {
					licenceType = (byte) rest.charAt(0);
					data[15] = licenceType;
				} else {
					throw new Exception("Invalid code");
				}
			}
			// Only "t" keeps a stored uninstall code. The kind becomes 1 for "l", 3 for "t" and 2
			// for "sl", and today is stored as the day the key was applied.
			if (type != "t") {
				writeLong(0, data, 31, 4);
			}
			writeLong(
				type == "l" ? 1L : (type == "t" ? 3L : 2L),
				data,
				35,
				1);

			writeLong(today(), data, 36, 2);
			writeDate(licensedUntil, data);

		} else if (code.startsWith("u"))
		    {
			// A bare "u" restores defaultLicenceType(), and a second character sets that
			// character's value.
			byte licenceType = defaultLicenceType();
			if (!code.equals("u")) licenceType = (byte) code.charAt(1);
			this.licenceType = licenceType;
			data[15] = licenceType;
		} else {
			throw new Exception("Invalid code");
		}
	}

	private int computeCodeHash(String code) {
		int offset;

		// The remainder of the product id's hash is masked to 16 bits, which also makes a negative
		// remainder non-negative, and the result is cut to 16 bits.
		return CodeHasher.weightedHash((offset = (getProductId().hashCode()) % 47547
		                            & 0xFFFF),
		                           code) & 0xFFFF;
	}

	private void generateDeviceId(byte[] d) {
			String id;
		// Uses the IMEI, or failing that the Bluetooth address. An id with no digits other than
		// zero counts as missing, and only its digits are hashed.
		if ((id = getImei()) == null) {
			id = midlet.getBluetoothAddress();
		}

		int code = Integer.MAX_VALUE;

		// an id made of zeros only counts as missing
		if (
			id != null
			&& id.replace('0', ' ').trim().length() == 0
		) {
			id = null;
		}
		if (id != null) {
			id = CodeHasher.digitsOnly(id) ;

			String pubId = getProductId();

			try {
				code = CodeHasher.weightedHash(pubId.hashCode() % 47547, id);
			} catch (Exception e) {
			}
		}

		// With no usable id the code is random, so each fresh block gets a different device code.
		if (code == Integer.MAX_VALUE) {
			code = hashCode() + new Random().nextInt();
		}

		writeLong(code, d, 16, 4);

	}

	private int getPhoneSeed() {
		if (phoneCode == 0) {
			// Cached after the first call; the remainder keeps the value below 999999 in
			// magnitude.
			phoneCode = CodeHasher.scramble((int) readLong(data, 16, 4), 6) % 999999;
		}
		return phoneCode;

	}

	private String getPhoneCodeText() {
		return ("2" + getPhoneSeed());
	}

	private String decodeKey(String pwHashKey, String code) {
		return new KeyDecoder(getCodec()).decode(getProductId(), pwHashKey, code);
	}

	protected abstract String describe(boolean star);

	protected abstract String getVendorName();

	public abstract String getSupportDomain();

	protected abstract KeyAlgorithm getCodec();

	private void showMessage(String boxTitle, Object message) {
		display.showAlert(boxTitle, message, DisplayManager.infoType);
	}

	protected final boolean confirm(String title, String question) {
		// Only okCommand counts as yes; noCommand or any other result is false.
		return display.ask(title, question,
		 new Command[] { okCommand, noCommand }) == okCommand;

	}

	protected String getProductId() {
		return "?";
	}

	public final String getName() {
		return midlet.getAppName();
	}

	public static String simpleName(Class c) {
		// "a.b.Foo" gives "Foo"; a name without a package comes back whole because lastIndexOf
		// returns -1.
		String className = c.getName();
		return className.substring(className.lastIndexOf('.') + 1);
	}

	public static Image loadImage(Object name) {
		Image image;
		if ((image = (Image) imageCache.get(name)) == null) {
			if (name instanceof String) {

				try {
					image = Image.createImage((String) name);
					imageCache.put(name, image);
				} catch (Exception e) {
				}
			}
		}
		return image;
	}

	public static void writeLong(long aLong, byte[] buffer, int index, int width)
	{
		long value = aLong;
		// Little-endian, low width bytes only: 0x1234 with width 2 writes 0x34 then 0x12, and
		// higher bytes are dropped.
		for (int k = 0; k < width; k++) {
			buffer[index++] = (byte) (value & 255L);
			value >>>= 8;
		}
	}

	public static long readLong(byte[] bytes, int skip, int width) {
		long aLong = 0;
		for (int k = 0; k < width; k++) {
			// Reads the bytes as unsigned, so the block's two 0xff bytes read back as 65535 at
			// width 2.
			aLong += (bytes[skip++] & 0xffL) << k * 8;
		}
		return aLong;
	}

	public final boolean isMidletReady() {
		return midlet.isReady();
	}

	protected final void queueMessage(String messageBoxType, Object message) {
		// pendingMessages exists only after a full start, which creates it before loading data.
		pendingMessages.addElement(new Object[] {messageBoxType, message});
	}

	public static String formatPair(String name, String value) {
		return name + ": " + value;
	}

	public static String keyPart(String value) {
		// The inverse of formatPair: "Name: x" gives "Name". A value without ": " makes substring
		// throw.
		return value == null ? null : value.substring(0, value.indexOf(": "));
				}

/**
 * Reports an error on the display and rethrows it unchecked.
 * 
 * @param context
 *            text describing what we were doing
 * @param th
 *            the throwable
 */

	public final void reportError(String context, Throwable th) {

		// Checked throwables are rethrown as an Error holding only their text, so this method
		// never returns normally.
		display.showError(getName() + " " + context, th);

		if (th instanceof Error)
			throw (Error) th;
		else if (th instanceof RuntimeException)
			throw (RuntimeException) th;
		else
			throw new Error(th.toString());

	}

	public void populateScreen(MenuItem screen) {
		String type = screen.key;

		// The main screen is matched by equals on the application name; the other screens are
		// matched by reference to literal names.
		if (type.equals(getName())) {
			screen.content = createDisplayable();
			screen.extra = getMenuItems();
			screen.subtitle = getName();
		} else if (type == "About") {

			long now = System.currentTimeMillis();

			// four About requests within a minute offer Engineer Mode
			for (int k = 0; k < 3; k++) {
				aboutTimes[k] = aboutTimes[k + 1];
			}
			aboutTimes[3] = now;

			// Requests at 0, 10, 20 and 30 seconds span 30000 ms, which is under a minute, so
			// Engineer Mode is offered.
			if (now - aboutTimes[0] < 60 * 1000) {
				screen.extra = new Object[] {
					"Engineer Mode", backCommand };
			} else {
				screen.extra = backCommand;
			}
			screen.content = aboutItems.buildItems();
		} else if (type == "Licence Menu") {
			// Without a valid licence the screen is a list of key options; otherwise it becomes an
			// Update Software notice.
			if (!licenceValid) {
				String[] labels = new String[] { "Set Licence Key" };
				licenceList = new List("Licence Menu", List.IMPLICIT, labels, null);
				screen.content = licenceList;
				if (menuLimited) {
					screen.extra = new Object[] { "About", "Exit" };
				} else
					screen.extra = new Object[] { "About", backCommand, "Exit" };

				screen.altCommand = okCommand;
				screen.hint = null;
			} else {
				screen.key = "Update Software";
				screen.content = new Object[] {
					ErrorMessages.describe(3264), ErrorMessages.describe(593078),
					new Integer(3401), "http://vendor.example/shop.html",
					ErrorMessages.describe(68801) };
				screen.extra =
					new Object[] { "About", okCommand, "Exit" };
			}
		} else if (type == "Engineer Mode"
			   || type == "Set Licence Key"
			   || type == "Upgrade") {


			// Engineer Mode labels its field "Code" and offers Back, while the key screens label
			// it "Licence Key" and offer Exit.
			boolean setKey =	type != "Engineer Mode";

			String codeType = setKey
				? "Licence Key"
				: "Code";
			Object[] extras;
			StringItem phoneCodeItem =
				new StringItem(
					"Phone Code ", getPhoneCodeText());

			TextField keyText =	new CodeTextField(codeType, "",
				64, TextField.NON_PREDICTIVE);

			// keep the previous entry unless failed attempts have piled up
			if (retryDelay < 5000 && codeField != null) {
				keyText.setString(codeField.getString());
			}

			codeField = keyText;
			screen.content =
				new Item[] {
					codeField,
					new StringItem(null, getName()),
					phoneCodeItem };

			extras =
				new Object[] {
					okCommand,
					setKey ? exitCommand : backCommand };

			screen.extra = extras;
		}
	}

	public static String formatDate(Date d) {
		String s;
		// Locked because the calendar is shared; the output looks like 05/03/2011 09:07:02, with
		// the month counted from 1.
		synchronized (calendar) {
			calendar.setTime(d);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int min = calendar.get(Calendar.MINUTE);
			int sec = calendar.get(Calendar.SECOND);
			s =	twoDigits(day) +
				"/" + twoDigits(calendar.get(Calendar.MONTH) + 1) + "/" +
				calendar.get(Calendar.YEAR) + " " + twoDigits(hour) +
				":" + twoDigits(min) + ":" + twoDigits(sec);

		}
		return s;
	}

	private static String twoDigits(int value) {
		return (value < 10 ? "0" : "") + Integer.toString(value);
	}

	final String getImei() {
		String id;
		// Strips a leading "imei" in any case and trims the rest, and an empty result becomes
		// null. A null result is not cached, so the host is asked again on the next call.
		if (cachedPhoneId == null) {
			id = midlet.getPhoneId();

			if (id != null) {
				if (id.toLowerCase().startsWith("imei")) {
					id = id.substring("imei".length());
				}
				id = id.trim();
				if (id.length() == 0) id = null;
			}
			cachedPhoneId = id;
		}
		return cachedPhoneId;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}


}
