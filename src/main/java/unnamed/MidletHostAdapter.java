/*
 * Implements AppHost by passing each call to the wrapped MIDlet, its application properties, the
 * System properties or the static RecordStore methods. The only state it keeps is the destroyed
 * flag, which notifyDestroyed sets and isReady reads.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * AppHost over a real MIDlet and the RecordStore calls.
 */
public final class MidletHostAdapter implements AppHost {
	final MIDlet midlet;
	private boolean destroyed;

	public MidletHostAdapter(MIDlet midlet) {
		this.midlet = midlet;
	}

	/**
	 * Returns name, version and vendor in that order; any of them is null when the property is
	 * absent.
	 */
	public String[] getAppInfo() {
		return new String[] { midlet.getAppProperty("MIDlet-Name"),
				midlet.getAppProperty("MIDlet-Version"), midlet.getAppProperty("MIDlet-Vendor") };
	}

	public RecordStore openRecordStore(String name, boolean create) throws RecordStoreException {
		return RecordStore.openRecordStore(name, create);
	}

	/**
	 * authAny picks AUTHMODE_ANY, so other suites may open the store; false keeps it
	 * AUTHMODE_PRIVATE.
	 */
	public RecordStore openRecordStoreWithFlags(String name, boolean create, boolean authAny,
			boolean writable) throws RecordStoreException {
		return RecordStore.openRecordStore(name, create,
				authAny ? RecordStore.AUTHMODE_ANY : RecordStore.AUTHMODE_PRIVATE, writable);
	}

	public RecordStore openRecordStore(String name, String vendor, String suite)
			throws RecordStoreException {
		return RecordStore.openRecordStore(name, vendor, suite);
	}

	public void deleteRecordStore(String name) throws RecordStoreException {
		RecordStore.deleteRecordStore(name);
	}

	/**
	 * Falls back to LicenceManager.simpleName of the MIDlet class when no MIDlet-Name property is
	 * set.
	 */
	public String getAppName() {
		String name = midlet.getAppProperty("MIDlet-Name");
		return name != null ? name : LicenceManager.simpleName(midlet.getClass());
	}

	public String getMainClassName() {
		return midlet.getClass().getName();
	}

	public void notifyDestroyed() {
		// Set before the MIDlet is told, so isReady already reports false while the platform ends
		// it.
		destroyed = true;
		midlet.notifyDestroyed();
	}

	public void onStopped() {
		midlet.notifyPaused();
	}

	public boolean platformRequest(String url) {
		try {
			// Any exception is logged and turned into false, so callers see a refused request
			// instead of a throw.
			return midlet.platformRequest(url);
		} catch (Exception e) {
			DisplayManager.log("platformRequest " + url + ": " + e);
			return false;
		}
	}

	public String getPhoneId() {
		// Tries two system properties in turn; the result is null when the device sets neither.
		String id = System.getProperty("phone.imei");
		return id != null ? id : System.getProperty("com.nokia.mid.imei");
	}

	public String getBluetoothAddress() {
		return System.getProperty("bluetooth.address");
	}

	/**
	 * True until the application has ended its MIDlet.
	 */
	public boolean isReady() {
		return !destroyed;
	}
}
