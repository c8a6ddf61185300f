/*
 * Bridges the MIDlet lifecycle to an AppController made by the subclass: each lifecycle callback
 * is forwarded to the controller under one lock, so start, pause and destroy never overlap.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class AbstractMidlet extends MIDlet {
  private Object lock;
  private AppController controller;

  protected AbstractMidlet() {
    super();
    // A new String instance rather than the interned literal, so no other code can hold this
    // monitor.
    lock = new String("AMLock");
    controller = createController(new MidletHostAdapter(this));
  }

  final protected void startApp() {
    synchronized (lock) {
      try {
        controller.startOrResume();
      } catch (Throwable innerError) {
        controller.reportError("startApp", innerError);
      }
    }
  }

  final protected void pauseApp() {
    synchronized (lock) {
      controller.saveAndStop();
    }
  }

  final protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    synchronized (lock) {
      if (!controller.stop(unconditional)) {
        throw new MIDletStateChangeException();
      }
    }
  }

  protected abstract AppController createController(AppHost host);

}
