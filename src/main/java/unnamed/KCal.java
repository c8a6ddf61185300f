/*
 * Starts the calorie counter by giving AbstractMidlet a CalorieCounter as its controller.
 */
package unnamed;

/**
 * The calorie counter's MIDlet. Its simple name gives the full version in CalorieCounter.startApp.
 */
public final class KCal extends AbstractMidlet {
	protected AppController createController(AppHost host) {
		return new CalorieCounter(host);
	}
}
