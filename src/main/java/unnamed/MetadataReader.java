// SKELETON
package unnamed;

import android.content.Context;

public class MetadataReader {
    public String title;
    public String artist;
    public MetadataReader(Context context, String path) {}
}
