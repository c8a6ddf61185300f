/*
 * Lifecycle calls the MIDlet makes on its application: start or resume, error reports, save, and
 * stop.
 */
package unnamed;

/**
 * What the MIDlet calls on the application it hosts.
 */
public interface AppController {
	void startOrResume();

	void reportError(String context, Throwable thrown);

	void saveAndStop();

	boolean stop(boolean destroy);
}
