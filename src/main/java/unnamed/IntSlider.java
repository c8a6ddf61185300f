/*
 * An interactive Gauge running from 0 to maxValue, starting at value.
 */
package unnamed;

import javax.microedition.lcdui.Gauge;

/**
 * An interactive gauge for a whole number.
 */
public final class IntSlider extends Gauge {
	public IntSlider(String label, int maxValue, int value) {
		super(label, true, maxValue, value);
	}
}
