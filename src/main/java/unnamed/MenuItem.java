package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;

/**
 * A single menu action together with the content and extra data that the
 * screens attach to it.
 */
public class MenuItem {

    /**
     * Identifies the menu item.
     */
    public String key;
    /**
     * The content to show for this menu item.
     */
    public Object content;
    /**
     * Extra data for the menu item, such as the commands to offer with it.
     */
    public Object extra;

    /**
     * ArchiveSetsScreen treats a command equal to List.SELECT_COMMAND as an Enter key press on the
     * list.
     */
    public Command command;

    public String label;

    public Command altCommand;
    /**
     * Use flags to denote additional MenuItem specific settings.
     */
    public int flags;

    public Item primaryItem;

    public Item secondaryItem;
    public int index;
    public String hint;
    public String subtitle;

    /**
     * Fields not given to a constructor keep their defaults: null for references and 0 for flags
     * and index.
     */
    public MenuItem() {
    }

    public MenuItem(String key) {
        this.key = key;
    }

    public MenuItem(String key, Object content) {
        this.key = key;
        this.content = content;
    }

    public MenuItem(String key, Object content, Object extra) {
        this.key = key;
        this.content = content;
        this.extra = extra;
    }

    public MenuItem(String key, Object content, Object extra, int flags) {
        this.key = key;
        this.content = content;
        this.extra = extra;
        this.flags = flags;
    }

}
