// SKELETON
package unnamed;

public class AdListener {
    public void onAdClosed() {}
}
