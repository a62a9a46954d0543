// Stands in for the ad service's ad request (obfuscated pj, its builder pj.a with build() a()).
package unnamed;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
