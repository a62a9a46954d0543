// SKELETON
package unnamed;

import java.io.File;
import java.io.IOException;

public class SoundFile {
    public interface ProgressListener {
        boolean onProgress(double fractionComplete);
    }
    public static SoundFile create(String path, ProgressListener listener) throws IOException { return null; }
    public static SoundFile create(String path, ProgressListener listener, String format) throws IOException { return null; }
    public String getFiletype() { return ""; }
    public int getSampleRate() { return 0; }
    public int getBitrate() { return 0; }
    public int toFrame(int frame) { return 0; }
    public void close() {}
    public void saveRange(File out, int startFrame, int numFrames) throws IOException {}
    public void insertSegment(File out, int start1, int len1, int start2, int len2) throws IOException {}
    public int getNumFrames() { return 0; }
    public int[] getFrameGains() { return new int[0]; }
    public int getSamplesPerFrame() { return 0; }
}
