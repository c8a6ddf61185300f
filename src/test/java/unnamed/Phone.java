/*
 * Starts a MIDlet in MicroEmulator's headless run and reaches the program's LicenceManager and
 * DisplayManager through private fields, so tests can drive screens as the keys would. The
 * DisplayManager's stack is the source of truth: its first element is the main screen, its last
 * the top, and most helpers act on the top. Every wait polls every 20 ms for up to 10 s and fails
 * with the keys of all screens on the stack. The helpers home, press, type and select fire
 * commands and item changes through the display, then wait for what the program shows in response.
 */
package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts a MIDlet in MicroEmulator as its headless run does, and works its screens through the
 * display, the way the device's keys would.
 */
final class Phone {
	final MIDlet midlet;
	final LicenceManager app;
	final DisplayManager display;

	Phone(String midletClass) throws Exception {
		this(midletClass, "memory");
	}

	/**
	 * rms "file" keeps the stores under user.home, where two programs share them.
	 */
	Phone(String midletClass, String rms) throws Exception {
		// The system class loader lets the test reach the program's classes and statics directly.
		Headless.main(new String[] { "--rms", rms, "--appclassloader", "system",
				"--impl", "org.microemu.cldc.file.FileSystem", midletClass });
		midlet = MIDletBridge.getCurrentMIDlet();
		// The program object is a private field of AbstractMidlet, read by reflection.
		Field field = AbstractMidlet.class.getDeclaredField("controller");
		field.setAccessible(true);
		app = (LicenceManager) field.get(midlet);
		display = app.display;
	}

	/**
	 * Starts the program and answers its start messages, up to its Licence Menu.
	 */
	static Phone toLicenceMenu(String midletClass) throws Exception {
		return new Phone(midletClass).toLicenceMenu();
	}

	Phone toLicenceMenu() throws Exception {
		while (true) {
			// The loop is bounded by await, which fails after 10 s if no message or menu appears.
			await("a start message or the Licence Menu", () -> top() != null
					&& (top().modal || "Licence Menu".equals(key())));
			DisplayManager.Shown top = top();
			if (top != null && "Licence Menu".equals(top.item.key)) {
				return this;
			} else if (top != null && top.modal) {
				// Each modal message is confirmed with OK, and the loop waits until it is off the
				// top before looking again.
				press(top, "OK");
				await("the message closed", () -> top() != top);
			}
		}
	}

	DisplayManager.Shown top() {
		// Locking the stack keeps the empty check and the read together while the program's thread
		// changes it.
		synchronized (display.stack) {
			return display.stack.isEmpty() ? null : (DisplayManager.Shown) display.stack.lastElement();
		}
	}

	DisplayManager.Shown main() {
		synchronized (display.stack) {
			return display.stack.isEmpty() ? null : (DisplayManager.Shown) display.stack.firstElement();
		}
	}

	String key() {
		DisplayManager.Shown top = top();
		return top == null ? null : top.item.key;
	}

	/**
	 * The text of the top screen's Form or List, one line an entry, runs of spaces made one, once
	 * the display shows that screen: the program fills a Form before it shows it.
	 */
	String text() throws Exception {
		await("the screen shown", () -> {
			// An Alert shows over a screen, so the check compares the screen the alert will return
			// to, read from Alert's static nextDisplayable field.
			Displayable current = javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent();
			if (current instanceof javax.microedition.lcdui.Alert) {
				Field next = javax.microedition.lcdui.Alert.class.getDeclaredField("nextDisplayable");
				next.setAccessible(true);
				current = (Displayable) next.get(null);
			}
			return top() != null && current == top().displayable;
		});
		StringBuffer text = new StringBuffer();
		Displayable shown = top() == null ? null : top().displayable;
		if (shown instanceof List) {
			for (int i = 0; i < ((List) shown).size(); i++) {
				text.append(((List) shown).getString(i)).append('\n');
			}
		} else if (shown instanceof javax.microedition.lcdui.Form) {
			javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) shown;
			for (int i = 0; i < form.size(); i++) {
				javax.microedition.lcdui.Item item = form.get(i);
				// A labelled item gives its label and a space, then the text when it is a
				// StringItem.
				text.append(item.getLabel() == null ? "" : item.getLabel() + " ");
				if (item instanceof javax.microedition.lcdui.StringItem) {
					text.append(((javax.microedition.lcdui.StringItem) item).getText());
				}
				text.append('\n');
			}
		}
		// Runs of spaces become one, and each doubled newline, as left by an item with neither
		// label nor text, becomes one.
		return text.toString().replaceAll(" +", " ").replaceAll("\n\n", "\n");
	}

	/**
	 * Fires the command with this label on the given screen, as its menu entry would.
	 */
	void press(DisplayManager.Shown screen, String label) {
		// The first lookup is the commands listed for the screen, matched by label.
		for (int i = 0; i < screen.commands.size(); i++) {
			Command command = (Command) screen.commands.elementAt(i);
			if (command.getLabel().equals(label)) {
				display.commandAction(command, screen.displayable);
				return;
			}
		}
		// Back falls back to the display's own back command, but never on a modal message.
		if (label.equals("Back") && !screen.modal) {
			display.commandAction(DisplayManager.backCommand, screen.displayable);
			return;
		}
		// a screen shown as it is keeps its commands in its class
		for (Class type = screen.displayable.getClass(); type != null; type = type.getSuperclass()) {
			Field[] fields = type.getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				fields[i].setAccessible(true);
				try {
					// A field that cannot be read is skipped, and the search moves on to the next
					// one.
					Object field = fields[i].get(screen.displayable);
					if (field instanceof Command && ((Command) field).getLabel().equals(label)) {
						display.commandAction((Command) field, screen.displayable);
						return;
					}
				} catch (Exception e) {
					// not a field of this object
				}
			}
		}
		// home and label rely on this error to mean that the screen has no such command.
		throw new AssertionError("no command " + label + " on " + screen.item.key);
	}

	/**
	 * Turns press's AssertionError into false, so home can try several labels in turn.
	 */
	private boolean label(DisplayManager.Shown screen, String label) {
		try {
			press(screen, label);
			return true;
		} catch (AssertionError none) {
			return false;
		}
	}

	void press(String label) {
		press(top(), label);
	}

	/**
	 * Selects an entry of the top List and fires its select command, as the device's select key.
	 */
	void select(String entry) throws Exception {
		List list = choose(entry);
		// List keeps its select command in the private field selCommand; when none is set, the
		// standard SELECT_COMMAND is fired instead.
		Field select = List.class.getDeclaredField("selCommand");
		select.setAccessible(true);
		Command command = (Command) select.get(list);
		display.commandAction(command != null ? command : List.SELECT_COMMAND, list);
	}

	/**
	 * Moves the top List's selection to the entry that starts with this text.
	 */
	List choose(String entry) throws Exception {
		List list = (List) top().displayable;
		for (int i = 0; i < list.size(); i++) {
			// Runs of spaces are collapsed before the prefix compare, and the first matching entry
			// wins.
			if (list.getString(i).replaceAll(" +", " ").startsWith(entry)) {
				list.setSelectedIndex(i, true);
				return list;
			}
		}
		throw new AssertionError("no entry " + entry + " in " + text());
	}

	/**
	 * An item of the top Form, once the display has filled the Form that far.
	 */
	javax.microedition.lcdui.Item item(int index) throws Exception {
		// The Form may still be filling, so this waits until it has more than index items.
		await("item " + index, () -> ((javax.microedition.lcdui.Form) top().displayable).size() > index);
		return ((javax.microedition.lcdui.Form) top().displayable).get(index);
	}

	/**
	 * Fires the item command with this label from the top screen's item with that text.
	 */
	void pressItem(String label) {
		javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) top().displayable;
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i) instanceof javax.microedition.lcdui.StringItem
					&& label.equals(((javax.microedition.lcdui.StringItem) form.get(i)).getText())) {
				// A new item Command with this label is fired, with the matching StringItem as its
				// source.
				display.commandAction(new Command(label, Command.ITEM, 0), form.get(i));
				return;
			}
		}
		throw new AssertionError("no item " + label + " on " + key());
	}

	/**
	 * Types text into an item of the top Form, and tells its form as the device does.
	 */
	void type(int index, String text) throws Exception {
		javax.microedition.lcdui.Item field = item(index);
		((javax.microedition.lcdui.TextField) field).setString(text);
		// Setting the text from code does not fire itemStateChanged under MIDP, so the display is
		// told directly.
		change(field);
	}

	/**
	 * Picks an entry of a choice group of the top Form, and tells its form as the device does.
	 */
	void pick(int index, int entry) throws Exception {
		javax.microedition.lcdui.Item choice = item(index);
		((javax.microedition.lcdui.ChoiceGroup) choice).setSelectedIndex(entry, true);
		change(choice);
	}

	/**
	 * Changes an item as the user would, and tells its form.
	 */
	void change(javax.microedition.lcdui.Item item) {
		display.itemStateChanged(item);
	}

	/**
	 * Closes the screens opened over the Licence Menu.
	 */
	void home() throws Exception {
		// Gives up after 10 s, and awaitKey then fails with the screens that are still open.
		long end = System.currentTimeMillis() + 10000;
		while (!atLicenceMenu() && System.currentTimeMillis() < end) {
			DisplayManager.Shown top = top();
			// No is tried before OK, so a pending question is declined rather than confirmed; Main
			// is the last resort.
			String[] ways = { "No", "Back", "OK", "Main" };
			// The main screen is never closed, only the screens opened over it.
			for (int i = 0; top != null && top != main() && i < ways.length; i++) {
				if (label(top, ways[i])) {
					await("the screen closed", () -> top() != top);
					break;
				}
			}
			Thread.sleep(20);
		}
		awaitKey("Licence Menu");
	}

	/**
	 * Whether the Licence Menu is shown and the program waits for the next event, none queued: a
	 * "Main" passes the Licence Menu on its way to the trial notice.
	 */
	private boolean atLicenceMenu() throws Exception {
		Field events = DisplayManager.class.getDeclaredField("events");
		Field thread = LicenceManager.class.getDeclaredField("thread");
		events.setAccessible(true);
		thread.setAccessible(true);
		Thread program = (Thread) thread.get(app);
		// Reads the event queue under its own lock. The program thread must be in a timed wait, so
		// the program is idle rather than between events.
		synchronized (events.get(display)) {
			return "Licence Menu".equals(key()) && ((java.util.Vector) events.get(display)).isEmpty()
					&& program != null && program.getState() == Thread.State.TIMED_WAITING;
		}
	}

	/**
	 * The text of the alert shown, or null.
	 */
	String alert() {
		javax.microedition.lcdui.Displayable current =
				javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent();
		return current instanceof javax.microedition.lcdui.Alert
				? ((javax.microedition.lcdui.Alert) current).getString() : null;
	}

	void awaitAlert(String text) throws Exception {
		await("alert " + text, () -> {
			String shown = alert();
			return shown != null && shown.startsWith(text);
		});
	}

	/**
	 * Ends the program through its Exit command.
	 */
	void exit() throws Exception {
		home();
		press(main(), "Exit");
		// MIDlet's private destroyed field tells when the platform has ended the program.
		await("the program ended", () -> isDestroyed());
	}

	private boolean isDestroyed() throws Exception {
		Field destroyed = MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		return destroyed.getBoolean(midlet);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	void await(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// The condition is checked before the clock, so it is always tried at least once.
		while (!holds(condition)) {
			if (System.currentTimeMillis() > end) {
				StringBuffer keys = new StringBuffer();
				// On timeout, the keys of all screens, bottom to top, are joined with '/' to show
				// where the program stopped.
				for (int i = 0; i < display.stack.size(); i++) {
					keys.append(((DisplayManager.Shown) display.stack.elementAt(i)).item.key).append('/');
				}
				throw new AssertionError("waited for " + what + "; screens: " + keys + " shown: "
						+ javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent());
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Whether the condition holds; a Form that the program refills while it is read doesn't yet.
	 */
	private static boolean holds(Condition condition) throws Exception {
		try {
			return condition.holds();
		} catch (IndexOutOfBoundsException refilled) {
			// A Form being refilled while the condition reads it throws here, which simply means
			// "not yet".
			return false;
		}
	}

	void awaitKey(String key) throws Exception {
		// The Licence Menu needs the stricter idle check, because a Main command can show it
		// briefly on the way to another screen.
		await("screen " + key, () -> key.equals("Licence Menu") ? atLicenceMenu() : key.equals(key()));
	}
}
