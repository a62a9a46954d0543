// SKELETON
package unnamed;

public class FormatDetector {
    public static String detect(String ext, String path) { return ext; }
}
