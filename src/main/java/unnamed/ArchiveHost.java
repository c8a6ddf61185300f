/*
 * Lets the archive menu open, read, restore, and remove the archive sets, which are record stores
 * named by ArchiveSetsScreen.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

import app.StoredText;

/**
 * The archive calls of an application that backs its data up to the archive sets.
 */
public interface ArchiveHost {
	String getArchiveStoreName();

	StoredText parseArchive(byte[] recordData);

	RecordStore openArchiveStore(String rsName);

	void restoreArchive(String rsName, boolean overwrite);

	void removeArchive(String rsName);
}
