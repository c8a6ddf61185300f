/*
 * Holds the archive sets program's help as alternating entries: each even index is a title, and
 * the index after it is that title's text.
 */
package unnamed;

/**
 * Help titles and texts of the archive sets program, in turn.
 */
public interface MessageTable {
	Object[] ENTRIES = new Object[] {
		"Sets", "The archive sets, with the date each was last modified."
		, "Archive Set Details", "The name, stored set name, last modified date and size of the selected set."
		, "Clear Archive Set", "Empties the selected archive set; the set itself stays."
	};
}
