/*
 * Binds an int value to one form item: setValue writes the value into the item and remembers it,
 * and readValue reports the item's value only when it differs from the remembered one.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public class ItemSlot {
	public int index;
	public int span;
	// Value last set through setValue
	public int value;
	
	private Item item;
	public int min;
	
	public ItemSlot() {
	}
	
	public ItemSlot(int index, int span, int min, Item item) {
		this.index = index;
		this.span = span;
		this.min = min;
		this.item = item;
	}
	
	/**
	 * Returns the item itself, so a caller can set and place it in one expression; a ChoiceGroup
	 * value must be a valid choice index.
	 */
	public Item setValue(int value) {
		this.value = value;
		if (item instanceof ChoiceGroup) {
			((ChoiceGroup)item).setSelectedIndex(value, true);
		} else if (item instanceof IntSlider) {
			((IntSlider)item).setValue(value);
		} else if (item instanceof Gauge) {
			((Gauge)item).setValue(value);
		} else if (item instanceof TextField) {
			((TextField)item).setString("" + value);
		}
		return item;
	}
	
	public int readValue() {
		int result = value;
		if (item instanceof ChoiceGroup) {
			result = ((ChoiceGroup)item).getSelectedIndex();
		} else if (item instanceof Gauge) {
			result = ((Gauge)item).getValue();
		} else if (item instanceof TextField) {
			try {
				String text = ((TextField)item).getString();
				// If the text fails to parse, result stays at the remembered value, so after
				// setValue(5), the text "abc" reads as unchanged.
				result = Integer.parseInt(text);
			} catch (Exception e) {
			}
		}
		// Integer.MIN_VALUE means unchanged since setValue; unparsable text and items not read
		// here count as unchanged.
		return (result == value ? Integer.MIN_VALUE : result);
	}
}
