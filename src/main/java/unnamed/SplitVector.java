/*
 * Splits a string at each occurrence of one character and keeps empty pieces, so "a," gives "a"
 * and ""; an empty string gives none.
 */
package unnamed;

import java.util.Vector;

public final class SplitVector extends Vector {
	public SplitVector(String str, char ch) {
		int length = str.length();
		if (length > 0) {
			int pos = 0, end;
			while (pos < length) {
				end = pos;
				while ((end < length) && (str.charAt(end) != ch))
					end++;
				addElement(str.substring(pos, end));
				pos = end + 1;
			}
			if (str.charAt(length - 1) == ch)
				addElement("");
		}
	}
}
