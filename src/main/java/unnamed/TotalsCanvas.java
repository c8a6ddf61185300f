/*
 * Draws the current nutrient totals as a framed list on a black background. setValues stores the
 * array and asks for a repaint. paint measures and trims the labels once per width, then draws
 * each label with its value right-aligned. sizeChanged makes the next paint measure again.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TotalsCanvas extends Canvas {
	public TotalsCanvas(CalorieCounter calorieCounter) {
	}

	private Decimal[] values;
	private String[] labels;
	private boolean ready = false;
	private static Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private int width = -1, labelMaxWidth, sampleWidth;
	private int offset = 0;
	private int textColor = 0xFFFFFF;
	private int flags = 0;
	
	/**
	 * Must be called before the first paint, with at least as many entries as there are labels,
	 * because paint reads values[i] for each label.
	 */
	final void setValues(Decimal[] values) {
		this.values = values;
		repaint();
	}
	protected final void paint(Graphics g) {
		if (width==-1) {
			width = getWidth();
			sampleWidth = labelFont.stringWidth("  999999");
			labelMaxWidth = width - sampleWidth;
			labels = new String[Resources.LABELS.length];
			for (int i=0; i<Resources.LABELS.length; i++) {
				String next = PackedValues.formatUnit(i, false);
				int len = next.length();
				// Drops characters from the end until the label fits in the space left by a value
				// column as wide as the sample string "  999999".
				while (labelFont.substringWidth(next, 0, len) > labelMaxWidth) {
					len--;
				}
				next = next.substring(0, len);
				labels[i] = next;
			}
		}

		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		
		// This local hides the field, so values are right-aligned at width - 4.
		int offset = width - 8;
		g.setFont(labelFont);
		g.setColor(textColor);
		int h = labelFont.getHeight();
		int y = h + 4;
		for (int i=0; i<labels.length; i++) {
			g.drawString(labels[i], 4, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(PackedValues.formatAmount(i, values[i], false), offset+4, y, Graphics.TOP | Graphics.RIGHT);
			y += h;
		}

		int bot=y, top=0+h/2, right=width-4;
		int titleWidth=labelFont.stringWidth("Totals");
		g.setColor(textColor);
		g.drawRect(2, top, right, bot-2);
		g.setColor(0x00FF00);
		g.drawLine(10 + titleWidth+3, top+3, right, top+3);
		g.setColor(0);	
		// Blacks out the frame's top edge behind the title, so "Totals" appears set into the
		// border.
		g.fillRect(7, 0, 6 + titleWidth, h);
		g.setColor(0xFF0000);
		g.drawString("Totals", 10, 0, Graphics.TOP | Graphics.LEFT);
		
	}

	protected final void sizeChanged(int w, int h) {
		width = -1; // Flag for re-measuring
	}
	
}
