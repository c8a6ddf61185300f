/*
 * Renames BaseLicenceManager's hooks for screen applications: onReady becomes onOpen(false) and
 * prepareScreen becomes handleSelection, and both defaults pass on to the base versions.
 */
package unnamed;

/**
 * BaseLicenceManager under the names that a screen application uses: onOpen where onReady is
 * called, handleSelection where a screen is prepared.
 */
public abstract class BaseScreen extends BaseLicenceManager {

	protected BaseScreen(AppHost host) {
		super(host);
	}

	protected final void onReady() {
		onOpen(false);
	}

	public void onOpen(boolean wasClosed) {
		super.onReady();
	}

	protected final void prepareScreen(MenuItem screen) {
		handleSelection(screen);
	}

	public void handleSelection(MenuItem screen) {
		super.prepareScreen(screen);
	}
}
