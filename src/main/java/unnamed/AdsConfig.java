package unnamed;

/**
 * Whether the app shows ads.
 */
public class AdsConfig {
    public static boolean showAds = true;
}
