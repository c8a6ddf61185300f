/*
 * Inserts a space before each capital that follows a non-capital and drops every '$', so
 * "fooBarBaz" becomes "foo Bar Baz", while a run of capitals such as "XMLFile" stays together.
 */
package unnamed;

public final class NameFormatter {

    public static String splitCamelCase(String camelWord) {
        StringBuffer out = new StringBuffer();
        boolean afterOther = false;
        for (int i = 0; i < camelWord.length(); ++i) {
            char c = camelWord.charAt(i);
            if (Character.isUpperCase(c)) {
                if (afterOther) {
                    out.append(' ');
                    afterOther = false;
                }
            } else {
                afterOther = true;
            }
            if (c != '$') {
                out.append(c);
            }
        }

        return out.toString();

    }
}
