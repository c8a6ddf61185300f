/*
 * Contract for a screen that handles its own commands; DisplayManager closes it on a non-null
 * answer.
 */
package unnamed;

/**
 * Handles the commands of a screen; returns the name of the screen to go to, or null.
 */
public interface ActionHandler {
	String handleCommand(MenuItem item);
}
