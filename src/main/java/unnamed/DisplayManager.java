/*
 * Keeps a stack of Shown screens over a Display, with main at the bottom, and turns lcdui
 * callbacks into queued {Shown, Command, Item} events. The lcdui thread only posts events. The
 * application thread drains them in pump, which is called by waitForEvent, openScreen, and the
 * blocking ask and showScreen calls. Each of these nests its own pump until its screen leaves the
 * stack. Events on the listener's screens go to dispatch, which gets a screen name from the
 * listener and opens a screen, closes one, or returns to main. A modal question records the chosen
 * command and closes. Command changes on Displayables are deferred to callSerially.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;

/**
 * The screen manager. A screen is a MenuItem; its commands come back to the application as
 * MenuItem events, queued by the lcdui thread and handled on the application's thread, in
 * waitForEvent and in the calls that wait for the user.
 */
public final class DisplayManager implements CommandListener, ItemCommandListener, ItemStateListener {

	public static final Command okCommand = new Command("OK", Command.OK, 1);
	public static final Command backCommand = new Command("Back", Command.BACK, 1);
	public static final Command linkCommand = new Command("Open", Command.ITEM, 1);
	public static final AlertType infoType = AlertType.INFO;

	private static final Command helpCommand = new Command("Help", Command.HELP, 90);
	/**
	 * Never attached to a screen; dispatch sends it when a screen's period, its item's index in
	 * ms, runs out.
	 */
	private static final Command timeoutCommand = new Command("Timeout", Command.SCREEN, 0);

	/**
	 * A screen on the stack with the Displayable built for it.
	 */
	static final class Shown {
		MenuItem item;
		Displayable displayable;
		/** Handles its commands: the listener, or the ActionHandler of a screen shown as is. */
		ActionHandler handler;
		/** A question or notice: its commands answer it and close it. */
		boolean modal;
		/** The Form was built here from the content, and is filled each time it shows. */
		boolean ownForm;
		/**
		 * The answer of a modal screen; it stays null when a deadline closes the screen.
		 */
		Command chosen;
		/**
		 * The commands build attached, kept so that the next build can remove them and showHelp
		 * can look up their labels.
		 */
		Vector commands = new Vector();
	}

	private final Display display;
	/**
	 * null means stopped: next then throws RetryException, which ends every nested pump.
	 */
	private StateListener listener;
	/**
	 * Help texts keyed by screen key or by command label.
	 */
	private final Hashtable help = new Hashtable();
	/** The screens shown, the main screen at the bottom. */
	final Vector stack = new Vector();
	private Shown main;
	/** Events: {Shown, Command, Item}. */
	private final Vector events = new Vector();
	/**
	 * Messages from queueItem, shown as timed alerts at the end of dispatch.
	 */
	private final Vector timedItems = new Vector();
	/**
	 * When a screen was last presented or last timed out; periods are counted from it.
	 */
	private long lastTimeout;

	private DisplayManager(Display display) {
		this.display = display;
	}

	public static DisplayManager create(LicenceManager manager) {
		// The cast requires the manager's getMidlet to be a MidletHostAdapter; any other host
		// throws ClassCastException.
		return new DisplayManager(Display.getDisplay(((MidletHostAdapter) manager.getMidlet()).midlet));
	}

	public static void log(String text) {
		System.out.println(text);
	}

	public void setListener(StateListener listener) {
		// notifyAll wakes a pump waiting in next, so setting null stops the application thread at
		// once instead of after its wait.
		synchronized (events) {
			this.listener = listener;
			events.notifyAll();
		}
	}

	/**
	 * Shows the current screen again, as after a pause.
	 */
	public DisplayManager refresh() {
		Shown top = top();
		if (top != null) {
			display.setCurrent(top.displayable);
		}
		return this;
	}

	/**
	 * A status line on the current screen; null clears it.
	 */
	public void setStatus(String text) {
		Shown top = top();
		if (top != null) {
			// A new Ticker each time; the next build of a screen whose content is a Displayable
			// clears it.
			top.displayable.setTicker(text == null ? null : new Ticker(text));
		}
	}

	public void addHelp(Object key, Object text) {
		help.put(key, text);
	}

	public void addDescription(String key, String text) {
		help.put(key, text);
	}

	/**
	 * Shows a screen: with flag 0x10 the main screen, which shows only when nothing is open above
	 * it; any other screen replaces the top one with the same key, or opens above it.
	 */
	public void showScreen(MenuItem screen) {
		if ((screen.flags & 0x10) == 0) {
			open(screen, screen.key);
			return;
		}
		// The first main screen gets the listener as its handler and goes to the bottom of the
		// stack; later calls rebuild the same Shown in place.
		boolean added = main == null;
		if (added) {
			main = new Shown();
			main.handler = listener;
		}
		main.item = screen;
		build(main);
		if (added) {
			stack.insertElementAt(main, 0);
		}
		// With screens open above, main is rebuilt but not shown; close presents it when it
		// becomes the top again.
		if (top() == main) {
			present(main);
		}
	}

	/**
	 * Opens the named screen and returns when it is closed.
	 */
	public void openScreen(StateListener screens, String key) {
		MenuItem screen = new MenuItem(key);
		screens.populateScreen(screen);
		// If the listener left the screen without content, nothing opens and the call returns at
		// once.
		if (screen.content != null) {
			// onlyTop is false, so events of screens beneath are still handled while this one is
			// open.
			pump(open(screen, key), false, 0);
		}
	}

	/**
	 * Shows another screen as it is and returns when it is closed; its commands go to it when it
	 * is an ActionHandler, and a handler's answer other than null closes it.
	 */
	public void showScreen(Displayable screen, String title) {
		Shown shown = new Shown();
		shown.item = new MenuItem(title, screen);
		shown.displayable = screen;
		shown.handler = screen instanceof ActionHandler ? (ActionHandler) screen : null;
		// Set here rather than through build: this Displayable is never built, so its own commands
		// stay as they are.
		screen.setCommandListener(this);
		push(shown);
		// onlyTop is true, so while this screen is open, events from the screens beneath are
		// dropped.
		pump(shown, true, 0);
	}

	/**
	 * Waits up to ms for one event, or the timeout of the screen shown, and handles it.
	 * The display waits on its own queue: lock is not used.
	 */
	public void waitForEvent(Object lock, int ms) {
		// With no target, pump returns after one event, one timeout dispatch, or the deadline.
		pump(null, false, System.currentTimeMillis() + ms);
	}

	/**
	 * A message with OK; returns when it is dismissed.
	 */
	public void showNotice(MenuItem message) {
		// The message's key becomes the title and its content the body.
		ask(message.key, message.content, new Command[] { okCommand }, 0);
	}

	public void showAlert(String title, Object message, AlertType type) {
		showNotice(new MenuItem(title, message, type));
	}

	/**
	 * A timed alert over the current screen.
	 */
	public void showAlert(String text, int ms) {
		Alert alert = new Alert(null, text, null, infoType);
		alert.setTimeout(ms);
		showOver(alert);
	}

	public Command ask(String title, String question, Command[] choices) {
		return ask(title, question, choices, 0);
	}

	/**
	 * Asks with the given choices, Strings or Commands; a timeout above 0 gives null when no
	 * choice is made in time.
	 */
	public Command ask(String question, Object[] choices, int timeout) {
		return ask(null, question, choices, timeout);
	}

	public Command askWithItems(String title, Item[] items, Command[] choices) {
		return ask(title, items, choices, 0);
	}

	private Command ask(String title, Object content, Object[] choices, int timeout) {
		Shown shown = new Shown();
		shown.modal = true;
		shown.item = new MenuItem(title, content, choices);
		build(shown);
		push(shown);
		// A timeout of 0 or less means no deadline; with a deadline, pump closes the question when
		// it passes, and chosen stays null.
		pump(shown, true, timeout > 0 ? System.currentTimeMillis() + timeout : 0);
		return shown.chosen;
	}

	public Displayable createAlert(MenuItem message) {
		// String.valueOf turns null content into the text "null".
		return new Alert(message.key, String.valueOf(message.content), null, AlertType.ERROR);
	}

	/**
	 * Shows a Displayable now, outside the screens; an Alert for the given seconds.
	 */
	public void show(int seconds, Displayable screen) {
		// An Alert's timeout is in milliseconds, so 3 seconds becomes 3000.
		if (screen instanceof Alert) {
			((Alert) screen).setTimeout(seconds * 1000);
		}
		display.setCurrent(screen);
	}

	/**
	 * A timed message, index ms, shown after the current command.
	 */
	public void queueItem(MenuItem message) {
		timedItems.addElement(message);
	}

	public void showError(String context, Throwable thrown) {
		thrown.printStackTrace();
		String text = thrown.getMessage();
		Alert alert = new Alert(context, text != null ? text : thrown.toString(), null,
				AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		showOver(alert);
	}

	/**
	 * Shows the alert after the screens already on their way: the host may show a screen later
	 * than it was asked to.
	 */
	private void showOver(final Alert alert) {
		final Shown top = top();
		// top is captured now, so the alert returns to the screen that was on top when it was
		// raised, even if the stack changes before the queued call runs.
		display.callSerially(new Runnable() {
			public void run() {
				if (top != null) {
					display.setCurrent(alert, top.displayable);
				} else {
					display.setCurrent(alert);
				}
			}
		});
	}

	public void commandAction(Command command, Displayable source) {
		synchronized (stack) {
			// Searched from the top down, so the newest Shown with that Displayable gets the
			// command; commands from Displayables not on the stack are dropped.
			for (int i = stack.size(); --i >= 0;) {
				Shown shown = (Shown) stack.elementAt(i);
				if (shown.displayable == source) {
					post(shown, command, null);
					return;
				}
			}
		}
	}

	public void commandAction(Command command, Item item) {
		// Item commands and state changes are credited to whichever screen is on top when the
		// callback arrives.
		post(top(), command, item);
	}

	public void itemStateChanged(Item item) {
		// Each change posts a fresh ItemCommand; modal screens ignore it, and dispatch never opens
		// a screen by its label.
		post(top(), new ItemCommand(item), item);
	}

	private void post(Shown shown, Command command, Item item) {
		if (shown != null) {
			synchronized (events) {
				// Runs on the lcdui thread and only queues, so the callback returns at once.
				events.addElement(new Object[] { shown, command, item });
				events.notifyAll();
			}
		}
	}

	private Object[] next(long ms) {
		synchronized (events) {
			try {
				// Waits only when the queue is empty and ms is above 0; an early wake returns null
				// and pump loops.
				if (events.isEmpty() && ms > 0) {
					events.wait(ms);
				}
			} catch (InterruptedException e) {
				throw new RetryException("interrupted");
			}
			// Checked after the wait, so a stop set during the wait ends the pump even with events
			// still queued.
			if (listener == null) {
				throw new RetryException("stopped");
			}
			if (events.isEmpty()) {
				return null;
			}
			Object[] event = (Object[]) events.elementAt(0);
			events.removeElementAt(0);
			return event;
		}
	}

	/**
	 * Handles events until target is closed, or, with no target, one event or timeout. onlyTop
	 * drops the events of the screens under the top one; a deadline above 0 ends the wait.
	 */
	private void pump(Shown target, boolean onlyTop, long deadline) {
		// The loop ends when target leaves the stack, whichever call closed it.
		while (target == null || stack.contains(target)) {
			long now = System.currentTimeMillis();
			if (deadline > 0 && now >= deadline) {
				if (target != null) {
					close(target);
				}
				return;
			}
			Shown top = top();
			// Only the listener's own screens have periods, and only when onlyTop is false. With
			// index 5000, a screen presented at 10000 ms, and now at 12000 ms, the wait is at most
			// 3000 ms.
			int period = !onlyTop && top != null && top.handler == listener ? top.item.index : 0;
			// Without a deadline the wait is capped at 1000 ms, so the target and stop checks
			// recur every second.
			long wait = deadline > 0 ? deadline - now : 1000;
			if (period > 0) {
				wait = Math.min(wait, lastTimeout + period - now);
			}
			Object[] event = next(wait);
			if (event != null) {
				// Compared with the top as it is after the wait, not before it.
				if (!onlyTop || event[0] == top()) {
					handle(event);
				}
			} else if (period > 0 && System.currentTimeMillis() >= lastTimeout + period) {
				// The timeout fired: the period restarts, and timeoutCommand goes to the listener
				// for the screen that was on top.
				lastTimeout = System.currentTimeMillis();
				dispatch(top, timeoutCommand, null);
			} else {
				// Neither an event nor a due period, so the loop goes on without returning, even
				// with no target.
				continue;
			}
			if (target == null) {
				return;
			}
		}
	}

	private void handle(Object[] event) {
		Shown shown = (Shown) event[0];
		Command command = (Command) event[1];
		Item item = (Item) event[2];
		// A screen closed after its event was queued no longer gets the event.
		if (!stack.contains(shown)) {
			return;
		}
		if (command == helpCommand) {
			showHelp(shown);
		} else if (shown.modal && command != linkCommand) {
			if (!(command instanceof ItemCommand)) {
				shown.chosen = command;
				close(shown);
			}
		} else if (shown.modal || shown.handler == listener) {
			dispatch(shown, command, item);
		} else {
			try {
				// On a screen shown as is, its handler decides; without a handler, only Back
				// closes it.
				String name = shown.handler != null
						? shown.handler.handleCommand(event(shown, command, item, command.getLabel()))
						: (command == backCommand ? "Back" : null);
				if (name != null) {
					close(shown);
				}
			} catch (RetryException e) {
				// RetryException passes out so that a stop ends every nested pump; any other
				// failure shows an error alert and the loop goes on.
				throw e;
			} catch (Exception e) {
				showError(command.getLabel(), e);
			}
		}
	}

	private MenuItem event(Shown shown, Command command, Item item, String label) {
		// Each event gets a fresh MenuItem with the screen's key and content, so a handler cannot
		// alter the Shown's own item.
		MenuItem event = new MenuItem(shown.item.key, shown.item.content);
		event.command = command;
		event.label = label;
		event.secondaryItem = item;
		return event;
	}

	/**
	 * The listener handles the command; a returned name other than "Back" and "Main" is handled
	 * again as a command with that label. Then "Back" closes the top screen, "Main" returns to
	 * the main screen, and any other last label names the screen to open when it has content.
	 */
	private void dispatch(Shown shown, Command command, Item item) {
		String label = command.getLabel();
		// Timeouts and item changes never open a screen by their label, but a name returned by the
		// listener always can.
		boolean opens = command != timeoutCommand && !(command instanceof ItemCommand);
		try {
			String name = listener.handleCommand(event(shown, command, item, label));
			// If the Save command returns Summary, the listener is called again with a null
			// command and label Summary; if that returns null, the Summary screen is opened. A
			// listener set to null ends the chain.
			while (name != null && !name.equals("Back") && !name.equals("Main") && listener != null) {
				label = name;
				opens = true;
				name = listener.handleCommand(event(shown, null, item, label));
			}
			if (listener == null) {
				throw new RetryException("stopped");
			}
			// With no name returned, the command's own label decides, so a Back command closes the
			// top screen even when the listener returns null.
			String target = name != null ? name : label;
			if (target.equals("Back")) {
				closeTop();
			} else if (target.equals("Main")) {
				// Closes screens from the top down until main is the top.
				while (top() != main) {
					close(top());
				}
			} else if (opens) {
				MenuItem screen = new MenuItem(label);
				listener.populateScreen(screen);
				if (screen.content != null) {
					open(screen, label);
				}
			}
		} catch (RetryException e) {
			throw e;
		} catch (Exception e) {
			showError(label, e);
		}
		// Messages queued during the command are shown only after it, each as an alert lasting its
		// index in ms.
		while (!timedItems.isEmpty()) {
			MenuItem message = (MenuItem) timedItems.elementAt(0);
			timedItems.removeElementAt(0);
			showAlert(String.valueOf(message.content), message.index);
		}
	}

	private void closeTop() {
		Shown top = top();
		if (top != null && top != main) {
			close(top);
		}
	}

	private Shown open(MenuItem screen, String name) {
		Shown top = top();
		// A non-modal listener screen on top with the same key is rebuilt in place rather than
		// stacking a second copy; main and modal screens are never reused this way.
		if (top != null && top != main && !top.modal && top.handler == listener
				&& (top.item.key.equals(name) || top.item.key.equals(screen.key))) {
			top.item = screen;
			build(top);
			present(top);
			return top;
		}
		Shown shown = new Shown();
		shown.handler = listener;
		shown.item = screen;
		build(shown);
		push(shown);
		return shown;
	}

	private void showHelp(Shown shown) {
		StringBuffer text = new StringBuffer();
		// The screen's own text comes first, then one paragraph per command label that has help,
		// separated by blank lines.
		Object own = help.get(shown.item.key);
		if (own != null) {
			text.append(own);
		}
		for (Enumeration e = shown.commands.elements(); e.hasMoreElements();) {
			String label = ((Command) e.nextElement()).getLabel();
			Object entry = help.get(label);
			if (entry != null) {
				text.append(text.length() > 0 ? "\n\n" : "").append(label).append(": ").append(entry);
			}
		}
		// Help is itself a modal notice, so this returns only once it is dismissed.
		showAlert("Help", text.toString(), infoType);
	}

	private Shown top() {
		synchronized (stack) {
			return stack.isEmpty() ? null : (Shown) stack.lastElement();
		}
	}

	private void push(Shown shown) {
		// The covered screen's own form is emptied here, and present refills it when it returns to
		// the top.
		Shown top = top();
		if (top != null) {
			release(top);
		}
		stack.addElement(shown);
		present(shown);
	}

	private void close(Shown shown) {
		// Only removing the top screen presents a new one; closing a screen beneath leaves the
		// display alone.
		boolean wasTop = shown == top();
		stack.removeElement(shown);
		release(shown);
		if (shown == main) {
			main = null;
		}
		if (wasTop && top() != null) {
			present(top());
		}
	}

	private void release(Shown shown) {
		// Emptying the form frees its Items, since an lcdui Item can belong to only one Form at a
		// time.
		if (shown.ownForm) {
			((Form) shown.displayable).deleteAll();
		}
	}

	private void present(Shown shown) {
		if (shown.ownForm) {
			Form form = (Form) shown.displayable;
			// Refilled on every showing, because release emptied it.
			form.deleteAll();
			fill(form, shown.item.content);
		}
		display.setCurrent(shown.displayable);
		// Showing a screen restarts its period.
		lastTimeout = System.currentTimeMillis();
		if (shown.item.primaryItem != null) {
			display.setCurrentItem(shown.item.primaryItem);
		}
	}

	/**
	 * Builds the Displayable of a screen and its commands: each Command as is, each String a
	 * command with that very label, nulls skipped.
	 */
	private void build(Shown shown) {
		MenuItem item = shown.item;
		final Displayable old = shown.displayable;
		final Vector oldCommands = shown.commands;
		shown.commands = new Vector();
		// Content that is a Displayable is shown as is; any other content, null included, gets a
		// new Form titled with the key.
		shown.ownForm = !(item.content instanceof Displayable);
		if (shown.ownForm) {
			Form form = new Form(item.key);
			form.setItemStateListener(this);
			shown.displayable = form;
		} else {
			shown.displayable = (Displayable) item.content;
			shown.displayable.setTicker(null);
		}
		Object extra = item.extra;
		// extra may be a single object, an array, or a Vector, and any of them becomes the list of
		// commands.
		Object[] commands = extra instanceof Object[] ? (Object[]) extra : new Object[] { extra };
		if (extra instanceof Vector) {
			commands = new Object[((Vector) extra).size()];
			((Vector) extra).copyInto(commands);
		}
		for (int i = 0; i < commands.length; i++) {
			if (commands[i] instanceof Command || commands[i] instanceof String) {
				addCommand(shown, commands[i] instanceof Command ? (Command) commands[i]
						: new Command((String) commands[i], Command.SCREEN, i + 1));
			}
		}
		if (item.altCommand != null) {
			addCommand(shown, item.altCommand);
		}
		// Help is offered when the key, or "" for a screen with no key, or any command label has a
		// help entry.
		boolean hasHelp = help.containsKey(item.key == null ? "" : item.key);
		for (int i = 0; i < shown.commands.size(); i++) {
			hasHelp |= help.containsKey(((Command) shown.commands.elementAt(i)).getLabel());
		}
		if (hasHelp) {
			addCommand(shown, helpCommand);
		}
		// the host reads a Displayable's commands on its event thread, unguarded: change them there
		final Displayable built = shown.displayable;
		final Vector newCommands = shown.commands;
		// old and built may be the same Displayable rebuilt in place; removals run before
		// additions, so commands it keeps are attached again.
		display.callSerially(new Runnable() {
			public void run() {
				for (int i = 0; i < oldCommands.size(); i++) {
					old.removeCommand((Command) oldCommands.elementAt(i));
				}
				for (int i = 0; i < newCommands.size(); i++) {
					built.addCommand((Command) newCommands.elementAt(i));
				}
				built.setCommandListener(DisplayManager.this);
			}
		});
	}

	private void addCommand(Shown shown, Command command) {
		shown.commands.addElement(command);
	}

	/**
	 * The parts of a message: Items as they are, an Integer as its ErrorMessages text (else that
	 * of code / 100), an http address after it as a link, anything else as text.
	 */
	private void fill(Form form, Object content) {
		// Single content is treated as a one-part array.
		Object[] parts = content instanceof Object[] ? (Object[]) content : new Object[] { content };
		boolean afterCode = false;
		for (int i = 0; i < parts.length; i++) {
			Object part = parts[i];
			if (part instanceof Item) {
				form.append((Item) part);
			} else if (part instanceof Integer) {
				int code = ((Integer) part).intValue();
				String text = ErrorMessages.describe(code);
				if (text == null) {
					// An unknown code falls back to its hundred: 40412 without a text of its own
					// uses the text of 404.
					text = ErrorMessages.describe(code / 100);
				}
				if (text != null && text.length() > 0) {
					form.append(text);
				}
				afterCode = true;
				// continue skips the reset below, so only the part right after a code can become a
				// link.
				continue;
			} else if (part != null) {
				String text = part.toString();
				// A part that follows a code and starts with http becomes a hyperlink, whose Open
				// command comes back through commandAction(Command, Item).
				if (afterCode && text.startsWith("http")) {
					StringItem link = new StringItem(null, text, Item.HYPERLINK);
					link.setDefaultCommand(linkCommand);
					link.setItemCommandListener(this);
					form.append(link);
				} else {
					form.append(text);
				}
			}
			afterCode = false;
		}
	}
}
