/*
 * Adds one call to ActionHandler, populateScreen, which takes the MenuItem of the screen to
 * prepare.
 */
package unnamed;

/**
 * What the display calls on the application: prepares a named screen and handles its commands.
 */
public interface StateListener extends ActionHandler {
	void populateScreen(MenuItem screen);
}
