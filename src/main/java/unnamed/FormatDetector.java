package unnamed;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Tells an audio file's format from its first bytes, whatever its name says.
 */
public class FormatDetector {

    /**
     * "opus" for Ogg Opus, else "ogg", "mp3", "wav", "m4a", "flac" or "aac" when the bytes show
     * one of those, else ext.
     */
    public static String detect(String ext, String path) {
        byte[] head = new byte[64];
        int n;
        try (FileInputStream in = new FileInputStream(path)) {
            n = Math.max(in.read(head), 0);
        } catch (IOException e) {
            return ext;
        }
        String s = new String(head, 0, n, StandardCharsets.ISO_8859_1);
        int b0 = head[0] & 0xff;
        int b1 = head[1] & 0xff;
        if (s.startsWith("OggS")) {
            return s.contains("OpusHead") ? "opus" : "ogg";
        }
        if (s.startsWith("ID3") || (b0 == 0xff && (b1 & 0xe6) == 0xe2)) {
            return "mp3";  // ID3 tag or a Layer III frame header
        }
        if (s.startsWith("RIFF") && s.startsWith("WAVE", 8)) {
            return "wav";
        }
        if (s.startsWith("ftyp", 4)) {
            return "m4a";
        }
        if (s.startsWith("fLaC")) {
            return "flac";
        }
        if (b0 == 0xff && (b1 & 0xf6) == 0xf0) {
            return "aac";  // ADTS header
        }
        return ext;
    }
}
