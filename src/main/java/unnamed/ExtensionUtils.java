package unnamed;

import java.util.Locale;

public class ExtensionUtils {

    /** The text after the file name's last dot, lower case; "" when there is none. */
    public static String parse(String path) {
        int dot = path.lastIndexOf('.');
        return dot <= path.lastIndexOf('/') ? "" : path.substring(dot + 1).toLowerCase(Locale.US);
    }
}
