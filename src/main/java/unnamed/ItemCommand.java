/*
 * A Command of type ITEM, labelled Changed, that carries the Item whose state changed;
 * DisplayManager posts one from itemStateChanged.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;

/**
 * The command the display sends when the state of an item changes.
 */
public final class ItemCommand extends Command {
	private final Item item;

	public ItemCommand(Item item) {
		super("Changed", Command.ITEM, 0);
		this.item = item;
	}

	public Item getItem() {
		return item;
	}
}
