/*
 * Keeps one shared table from integer codes to messages; describe looks up a code, and when any of
 * the upper 16 bits are set it uses only the low 16 bits as the key and pads the message.
 */
package unnamed;

import java.util.Hashtable;

public final class ErrorMessages extends Hashtable {

	public static ErrorMessages shared = new ErrorMessages();
	
	public final void addMessage(int code, String message) {
		put(new Integer(code), message);
	}
	
	private String lineBreak = "\n";

	public static String describe(int code) {
		ErrorMessages messages = ErrorMessages.shared;
		Integer key = new Integer(code);
		String result;
		if ( (code & 0xFFFF0000) == 0x00000000) {
			result = (String)messages.get(key);
		} else {
			key = new Integer(code & 0x0000FFFF);
			if (messages.get(key) == null) return null;
			StringBuffer withPrePost = new StringBuffer((String)messages.get(key));
			// The flags add a leading line break, a trailing line break, a leading space and a
			// trailing space, so 0x00050007 gives a space, then a line break, then message 7.
			if ( (code & 0x00010000) != 0) {
				withPrePost.insert(0, messages.lineBreak);
			}
			if ( (code & 0x00020000) != 0) {
				withPrePost.append(messages.lineBreak);
			}
			if ( (code & 0x00040000) != 0) {
				withPrePost.insert(0, " ");
			}
			if ( (code & 0x00080000) != 0) {
				withPrePost.append(" ");
			}
			result = withPrePost.toString();
		}
		return result;
	}

}
