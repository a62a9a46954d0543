// Stands in for the ad service's ad listener (obfuscated ph). It is never called, as no ad loads.
package unnamed;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
