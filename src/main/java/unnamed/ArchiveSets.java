/*
 * Starts the archive sets program by giving AbstractMidlet an ArchiveSetsScreen as its controller.
 */
package unnamed;

/**
 * The MIDlet of the archive sets program.
 */
public final class ArchiveSets extends AbstractMidlet {
	protected AppController createController(AppHost host) {
		return new ArchiveSetsScreen(host);
	}
}
