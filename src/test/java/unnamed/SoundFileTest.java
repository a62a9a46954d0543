/*
 * Checks SoundFile's MP3 and WAV parsing and writing against files ffmpeg builds in a per-test
 * temporary folder: 1 s of stereo silence, then 1 s of a 440 Hz tone, at 44100 Hz. Each test
 * compares frame counts, byte offsets, gains and written ranges with the file's raw bytes. The
 * last test also covers FormatDetector, and the cases where create returns null or throws
 * IOException.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** SoundFile's reading and writing rules, on files made with ffmpeg. */
public class SoundFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final SoundFile.ProgressListener GO = f -> true;

    /** 1 s of silence, then 1 s of a tone, in the format the name's extension gives. */
    static File make(File dir, String name, String... extra) throws Exception {
        File out = new File(dir, name);
        // lavfi supplies both one-second inputs, and concat joins them into one stereo stream.
        String[] cmd = {"ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "anullsrc=r=44100:cl=stereo:d=1",
                "-f", "lavfi", "-i", "sine=f=440:r=44100:d=1", "-filter_complex", "[0][1]concat=n=2:v=0:a=1", "-ac", "2"};
        // extra goes after the inputs and the filter, so its entries act as output options; the
        // last slot holds the output path.
        String[] all = Arrays.copyOf(cmd, cmd.length + extra.length + 1);
        System.arraycopy(extra, 0, all, cmd.length, extra.length);
        all[all.length - 1] = out.getPath();
        assertEquals(0, new ProcessBuilder(all).inheritIO().start().waitFor());
        return out;
    }

    static byte[] slice(byte[] b, int from, int to) {
        return Arrays.copyOfRange(b, from, to);
    }

    @Test
    public void mp3FramesOffsetsAndGains() throws Exception {
        File f = make(tmp.getRoot(), "a.mp3", "-b:a", "128k");
        byte[] bytes = Files.readAllBytes(f.toPath());
        SoundFile sf = SoundFile.create(f.getPath(), GO);
        assertEquals("MP3", sf.getFiletype());
        assertEquals(44100, sf.getSampleRate());
        assertEquals(128, sf.getBitrate());
        assertEquals(1152, sf.getSamplesPerFrame());
        int n = sf.getNumFrames();
        // 2 s is about 76.6 frames of 1152 samples, and the 0.1 s tolerance allows 73 to 80
        // frames.
        assertEquals(2.0, n * 1152 / 44100.0, 0.1);
        // Frame 0 follows the ID3 tag and the Xing/Info frame; each frame starts with a header.
        int tag = 10 + (bytes[6] << 21 | bytes[7] << 14 | bytes[8] << 7 | bytes[9]);
        // tag is the 10-byte ID3 header plus its syncsafe size, 7 bits per byte; the Info frame is
        // one 417-byte frame.
        assertEquals(tag + 417, sf.getByteOffset(0));
        for (int i = 0; i < n; i++) {
            assertEquals(0xff, bytes[sf.getByteOffset(i)] & 0xff);
            int len = sf.getByteOffset(i + 1) - sf.getByteOffset(i);
            // At 128 kbit/s, 144 * 128000 / 44100 = 417.96 bytes per frame, so a frame is 417
            // bytes, or 418 with padding.
            assertTrue(len == 417 || len == 418);
        }
        assertEquals(bytes.length, sf.getByteOffset(n));
        // Gains in frame order: the silent first second is 0, the tone after it is not.
        int[] gains = sf.getFrameGains();
        assertEquals(n, gains.length);
        // Frame 10 starts about 0.26 s in, inside the silence; frame n - 10 lies in the tone.
        assertEquals(0, gains[10]);
        assertTrue(gains[n - 10] > 100);
    }

    @Test
    public void mp3WritersCopyFrames() throws Exception {
        File f = make(tmp.getRoot(), "a.mp3", "-b:a", "128k");
        byte[] bytes = Files.readAllBytes(f.toPath());
        SoundFile sf = SoundFile.create(f.getPath(), GO);
        File out = tmp.newFile("range.mp3");
        sf.saveRange(out, 10, 20);
        // saveRange takes a start frame and a count, so this writes frames 10 to 29.
        assertArrayEquals(slice(bytes, sf.getByteOffset(10), sf.getByteOffset(30)), Files.readAllBytes(out.toPath()));
        assertEquals(20, SoundFile.create(out.getPath(), GO).getNumFrames());
        // Two ranges one after the other; a range past the end stops at the last frame.
        int n = sf.getNumFrames();
        // This writes frames 0 to 4, then asks for 10 frames from n - 3, of which only 3 exist.
        sf.insertSegment(out, 0, 5, n - 3, 10);
        byte[] both = Files.readAllBytes(out.toPath());
        byte[] expected = new byte[both.length];
        byte[] a = slice(bytes, sf.getByteOffset(0), sf.getByteOffset(5));
        byte[] b = slice(bytes, sf.getByteOffset(n - 3), bytes.length);
        System.arraycopy(a, 0, expected, 0, a.length);
        System.arraycopy(b, 0, expected, a.length, b.length);
        assertEquals(a.length + b.length, both.length);
        assertArrayEquals(expected, both);
    }

    @Test
    public void id3TagIsSkippedEvenWithFrameLikeBytes() throws Exception {
        // These flags leave out the ID3 tag and the Info frame, so the file starts at a frame
        // header.
        File plain = make(tmp.getRoot(), "p.mp3", "-b:a", "128k", "-id3v2_version", "0", "-write_xing", "0");
        byte[] audio = Files.readAllBytes(plain.toPath());
        // A 100-byte tag whose body holds a valid-looking frame header.
        byte[] tagged = new byte[110 + audio.length];
        // Version 4, no flags and syncsafe size 100, so the tag covers bytes 0 to 109.
        System.arraycopy(new byte[]{'I', 'D', '3', 4, 0, 0, 0, 0, 0, 100}, 0, tagged, 0, 10);
        System.arraycopy(audio, 0, tagged, 20, 40);
        System.arraycopy(audio, 0, tagged, 110, audio.length);
        File f = new File(tmp.getRoot(), "t.mp3");
        Files.write(f.toPath(), tagged);
        SoundFile sf = SoundFile.create(f.getPath(), GO);
        // This offset of 110 holds only if the parser skips the tag by its size rather than
        // hunting for a frame sync.
        assertEquals(110, sf.getByteOffset(0));
        assertEquals(SoundFile.create(plain.getPath(), GO).getNumFrames(), sf.getNumFrames());
    }

    @Test
    public void wavFramesGainsAndWriters() throws Exception {
        File f = make(tmp.getRoot(), "a.wav", "-acodec", "pcm_s16le");
        byte[] bytes = Files.readAllBytes(f.toPath());
        SoundFile sf = SoundFile.create(f.getPath(), GO, "wav");
        assertEquals("WAV", sf.getFiletype());
        assertEquals(1411, sf.getBitrate());
        assertEquals(1024, sf.getSamplesPerFrame());
        // 88200 samples in 1024-sample frames round up to 87 frames, the last one partial.
        assertEquals((88200 + 1023) / 1024, sf.getNumFrames());
        // A stereo 16-bit sample is 4 bytes, so data is the header length and each frame spans
        // 4096 bytes.
        int data = bytes.length - 88200 * 4;
        assertEquals(data + 4096 * 3, sf.getByteOffset(3));
        int[] gains = sf.getFrameGains();
        assertEquals(0, gains[5]);
        assertTrue(gains[80] > 0);
        File out = tmp.newFile("w.wav");
        // This writes frames 1 and 2, then frames 85 and 86, which are the last two.
        sf.insertSegment(out, 1, 2, 85, 10);
        byte[] w = Files.readAllBytes(out.toPath());
        int dataLen = 4096 * 2 + (bytes.length - sf.getByteOffset(85));
        assertEquals(44 + dataLen, w.length);
        assertArrayEquals(slice(bytes, 0, 4), slice(w, 0, 4));
        assertArrayEquals(slice(bytes, 20, 36), slice(w, 20, 36));  // same fmt fields
        // The data size is little-endian at bytes 40 to 43; dataLen is under 2^24, so three bytes
        // hold it.
        assertEquals(dataLen, (w[40] & 0xff) | (w[41] & 0xff) << 8 | (w[42] & 0xff) << 16);
        assertArrayEquals(slice(bytes, sf.getByteOffset(1), sf.getByteOffset(3)), slice(w, 44, 44 + 8192));
        assertArrayEquals(slice(bytes, sf.getByteOffset(85), bytes.length), slice(w, 44 + 8192, w.length));
        sf.saveRange(out, 0, 0);
        assertEquals(44, out.length());
    }

    @Test
    public void unsupportedAndBrokenFiles() throws Exception {
        File opus = make(tmp.getRoot(), "a.opus");
        assertEquals("opus", FormatDetector.detect("opus", opus.getPath()));
        assertNull(SoundFile.create(opus.getPath(), GO, "opus"));
        File txt = tmp.newFile("a.txt");
        Files.write(txt.toPath(), new byte[1000]);
        assertEquals("txt", FormatDetector.detect("txt", txt.getPath()));
        assertNull(SoundFile.create(txt.getPath(), GO, ""));
        // An MP3 named .wav is read as MP3 once detected.
        File mp3 = make(tmp.getRoot(), "x.wav", "-f", "mp3");
        assertEquals("mp3", FormatDetector.detect("wav", mp3.getPath()));
        assertEquals("MP3", SoundFile.create(mp3.getPath(), GO, "mp3").getFiletype());
        for (String name : new String[]{"junk.mp3", "junk.wav"}) {
            File junk = tmp.newFile(name);
            // A RIFF/WAVE signature with no valid fmt chunk must make create throw under either
            // extension.
            Files.write(junk.toPath(), "RIFF\0\0\0\0WAVEfmt not an audio file".getBytes());
            try {
                SoundFile.create(junk.getPath(), GO);
                fail(name);
            } catch (IOException expected) {
            }
        }
    }
}
