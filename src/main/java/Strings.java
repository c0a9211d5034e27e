/*
 * The texts of every language, read from one UTF-8 resource: a line "[Name]" starts a language,
 * other lines are "key=value", with \n in a value for a line break. get answers the current
 * language's text, or the key itself when that language lacks it.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class Strings {
    /** Index of the current language, 0 at first. */
    public static int current;
    private static final Vector names = new Vector();
    private static final Vector tables = new Vector();
    private static String selected;

    public Strings(String path) {
        names.removeAllElements();
        tables.removeAllElements();
        byte[] data = Draw.loadBytes(path);
        if (data == null) {
            return;
        }
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (IOException e) {
            return;
        }
        Hashtable table = null;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;
            int eq = line.indexOf('=');
            if (line.startsWith("[") && line.endsWith("]")) {
                table = new Hashtable();
                names.addElement(line.substring(1, line.length() - 1));
                tables.addElement(table);
            } else if (table != null && eq > 0) {
                table.put(line.substring(0, eq), unescape(line.substring(eq + 1)));
            }
        }
    }

    private static String unescape(String value) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length() && value.charAt(i + 1) == 'n') {
                out.append('\n');
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static String get(String key) {
        if (current < tables.size()) {
            String value = (String) ((Hashtable) tables.elementAt(current)).get(key);
            if (value != null) {
                return value;
            }
        }
        return key;
    }

    public static int count() {
        return names.size();
    }

    public static Vector list() {
        return names;
    }

    public static void select(String name) {
        int index = names.indexOf(name);
        if (index >= 0) {
            current = index;
            selected = name;
        }
    }

    public static String selected() {
        return selected;
    }
}
