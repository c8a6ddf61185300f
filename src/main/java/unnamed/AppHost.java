/*
 * Services the hosted application gets from its MIDlet: suite attributes, record stores, lifecycle
 * notices, platform requests, and device identifiers. Every record store the application uses is
 * opened or deleted through here rather than directly.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * What the application calls on the MIDlet that hosts it.
 */
public interface AppHost {
	/**
	 * The MIDlet's name, version and vendor, null where the suite does not give one.
	 */
	String[] getAppInfo();

	RecordStore openRecordStore(String name, boolean create) throws RecordStoreException;

	RecordStore openRecordStoreWithFlags(String name, boolean create, boolean authAny,
			boolean writable) throws RecordStoreException;

	/**
	 * Opens a store owned by another MIDlet suite, named by that suite's vendor and name.
	 */
	RecordStore openRecordStore(String name, String vendor, String suite) throws RecordStoreException;

	void deleteRecordStore(String name) throws RecordStoreException;

	/**
	 * MIDlet-Name, else the simple name of the MIDlet's class.
	 */
	String getAppName();

	String getMainClassName();

	void notifyDestroyed();

	void onStopped();

	boolean platformRequest(String url);

	String getPhoneId();

	String getBluetoothAddress();

	boolean isReady();
}
