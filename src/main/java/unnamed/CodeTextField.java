/*
 * A TextField with no behaviour of its own; every constructor argument passes straight through.
 */
package unnamed;

import javax.microedition.lcdui.TextField;

/**
 * The text field in which a licence or engineer code is entered.
 */
public final class CodeTextField extends TextField {
	public CodeTextField(String label, String text, int maxSize, int constraints) {
		super(label, text, maxSize, constraints);
	}
}
