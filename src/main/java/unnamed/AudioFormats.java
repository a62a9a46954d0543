package unnamed;

/**
 * The audio formats the app lists and opens.
 */
public class AudioFormats {

    private static final String[] EXTENSIONS = {"mp3", "wav", "m4a", "aac", "ogg", "opus", "flac"};

    /** Lower case, without the dot. */
    public static String[] getExtensions() {
        return EXTENSIONS;
    }
}
