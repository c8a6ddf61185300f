package unnamed;

import java.util.Vector;

public final class SplitVector extends Vector {
	public SplitVector(String str, char ch) {
		int l = str.length();
		if (l > 0) {
			int pos = 0, e;
			while (pos < l) {
				e = pos;
				while ((e < l) && (str.charAt(e) != ch))
					e++;
				addElement(str.substring(pos, e));
				pos = e + 1;
			}
			if (str.charAt(l - 1) == ch)
				addElement("");
		}
	}
}
