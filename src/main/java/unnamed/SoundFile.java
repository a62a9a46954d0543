package unnamed;

import com.oblabex.makers.ringtones.opus.ExecuteBinaryResponseHandler;
import com.oblabex.makers.ringtones.opus.FFmpeg;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An audio file cut into frames for the full editor. MP3 frames are the file's own frames (the
 * ID3 tag and the Xing/Info frame left out); WAV (16-bit PCM) frames are runs of 1024 samples.
 * Each frame keeps its byte offset and size in the file and a gain for the waveform, so the
 * writers copy frames as they are. Other formats are first decoded to a WAV with ffmpeg.
 */
public class SoundFile {

    /** Called while loading; returning false stops the load. */
    public interface ProgressListener {
        boolean onProgress(double fractionComplete);
    }

    private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] MPEG1_RATES = {44100, 48000, 32000};
    private static final int WAV_SAMPLES_PER_FRAME = 1024;
    private static final Pattern FFMPEG_TIME = Pattern.compile("(Duration: |time=)(\\d+):(\\d\\d):(\\d\\d(\\.\\d+)?)");

    private final File file;
    private String filetype;
    private int sampleRate;
    private int channels;
    private int bitrate;
    private int samplesPerFrame;
    private int numFrames;
    private int[] frameOffsets = new int[0];
    private int[] frameLens = new int[0];
    private int[] frameGains = new int[0];

    private SoundFile(File file) {
        this.file = file;
    }

    public static SoundFile create(String path, ProgressListener listener) throws IOException {
        return create(path, listener, "");
    }

    /**
     * format is FormatDetector's answer, or "" to go by the extension. Returns null for a format
     * that is not read here (opus, which the editor converts itself, and anything unlisted).
     */
    public static SoundFile create(String path, ProgressListener listener, String format) throws IOException {
        if (format == null || format.isEmpty()) {
            format = ExtensionUtils.parse(path);
        }
        format = format.toLowerCase(Locale.US);
        SoundFile soundFile = new SoundFile(new File(path));
        if (format.equals("mp3")) {
            soundFile.readMp3(listener);
            return soundFile;
        }
        // A WAV that isn't 16-bit PCM is decoded like the other formats.
        if (format.equals("wav") && soundFile.readWav(listener)) {
            return soundFile;
        }
        if (format.equals("opus") || !Arrays.asList(AudioFormats.getExtensions()).contains(format)) {
            return null;
        }
        return decodeToWav(path, listener);
    }

    /**
     * Runs ffmpeg to make AppState.tempWavPath and waits for it, asking the listener every 100 ms;
     * the callbacks arrive on the main thread, so this is called from a worker. wavMode tells the
     * editor to reload from the WAV.
     */
    private static SoundFile decodeToWav(String path, ProgressListener listener) throws IOException {
        File wav = new File(AppState.tempWavPath);
        wav.getParentFile().mkdirs();
        wav.delete();
        AppState.wavMode = true;
        AppState.wavReady = false;
        final CountDownLatch finished = new CountDownLatch(1);
        class Decode extends ExecuteBinaryResponseHandler {
            private double durationSec;
            private volatile double fraction;

            @Override
            public void onProgress(String line) {
                Matcher m = FFMPEG_TIME.matcher(line);
                while (m.find()) {
                    double sec = Integer.parseInt(m.group(2)) * 3600
                            + Integer.parseInt(m.group(3)) * 60
                            + Double.parseDouble(m.group(4));
                    if (m.group(1).startsWith("Duration")) {
                        durationSec = sec;
                    } else if (durationSec > 0) {
                        fraction = sec / durationSec;
                    }
                }
            }

            @Override
            public void onSuccess(String output) {
                AppState.wavReady = true;
            }

            @Override
            public void onFinish() {
                finished.countDown();
            }
        }
        Decode decode = new Decode();
        FFmpeg ffmpeg = FFmpeg.getInstance(null);
        ffmpeg.execute(new String[]{"-y", "-i", path, "-acodec", "pcm_s16le", wav.getPath()}, decode);
        try {
            while (!finished.await(100, TimeUnit.MILLISECONDS)) {
                if (!listener.onProgress(decode.fraction)) {
                    // Cancelled: an empty file comes back, and the editor leaves on its own.
                    ffmpeg.killRunningProcesses();
                    return new SoundFile(wav);
                }
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (!AppState.wavReady) {
            throw new IOException("ffmpeg could not decode " + path);
        }
        SoundFile soundFile = new SoundFile(wav);
        soundFile.readWav(listener);
        return soundFile;
    }

    private void addFrame(int offset, int length, int gain) {
        if (numFrames == frameOffsets.length) {
            int size = numFrames * 2 + 64;
            frameOffsets = Arrays.copyOf(frameOffsets, size);
            frameLens = Arrays.copyOf(frameLens, size);
            frameGains = Arrays.copyOf(frameGains, size);
        }
        frameOffsets[numFrames] = offset;
        frameLens[numFrames] = length;
        frameGains[numFrames] = gain;
        numFrames++;
    }

    private void trimArrays() {
        frameOffsets = Arrays.copyOf(frameOffsets, numFrames);
        frameLens = Arrays.copyOf(frameLens, numFrames);
        frameGains = Arrays.copyOf(frameGains, numFrames);
    }

    /**
     * Walks the MPEG audio Layer III frame headers. Bytes that are no frame header (an ID3v1 tag,
     * junk) are stepped over one at a time; a truncated last frame is left out. A frame's gain is
     * the largest global_gain of its granules that carry bits: silent granules carry none.
     */
    private void readMp3(ProgressListener listener) throws IOException {
        long length = file.length();
        InputStream in = new BufferedInputStream(new FileInputStream(file), 65536);
        try {
            byte[] buf = new byte[2048];
            int have = readUpTo(in, buf, 0, 10);
            int pos = 0;
            if (have == 10 && buf[0] == 'I' && buf[1] == 'D' && buf[2] == '3') {
                int tagSize = (buf[6] & 0x7f) << 21 | (buf[7] & 0x7f) << 14 | (buf[8] & 0x7f) << 7 | (buf[9] & 0x7f);
                if ((buf[5] & 0x10) != 0) {
                    tagSize += 10;  // footer
                }
                skipFully(in, tagSize);
                pos = 10 + tagSize;
                have = 0;
            }
            long kbpsSum = 0;
            while (true) {
                have += readUpTo(in, buf, have, 4 - Math.min(have, 4));
                if (have < 4) {
                    break;
                }
                int b1 = buf[1] & 0xff;
                int b2 = buf[2] & 0xff;
                int version = (b1 >> 3) & 3;      // 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5
                int kbpsIndex = b2 >> 4;
                int rateIndex = (b2 >> 2) & 3;
                if ((buf[0] & 0xff) != 0xff || (b1 & 0xe6) != 0xe2 || version == 1
                        || kbpsIndex == 0 || kbpsIndex == 15 || rateIndex == 3) {
                    System.arraycopy(buf, 1, buf, 0, have - 1);
                    have--;
                    pos++;
                    continue;
                }
                boolean mpeg1 = version == 3;
                int rate = MPEG1_RATES[rateIndex] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
                int kbps = mpeg1 ? MPEG1_KBPS[kbpsIndex] : MPEG2_KBPS[kbpsIndex];
                int spf = mpeg1 ? 1152 : 576;
                int frameLen = spf / 8 * kbps * 1000 / rate + ((b2 >> 1) & 1);
                have += readUpTo(in, buf, have, frameLen - have);
                if (have < frameLen) {
                    break;
                }
                boolean mono = ((buf[3] & 0xff) >> 6) == 3;
                int sideInfo = (b1 & 1) == 0 ? 6 : 4;  // after the header and its CRC
                int sideInfoLen = mpeg1 ? (mono ? 17 : 32) : (mono ? 9 : 17);
                String tag = new String(buf, sideInfo + sideInfoLen, 4, "ISO-8859-1");
                if (numFrames > 0 || !(tag.equals("Xing") || tag.equals("Info"))) {
                    addFrame(pos, frameLen, mp3Gain(buf, sideInfo, mpeg1, mono ? 1 : 2));
                    kbpsSum += kbps;
                    if (numFrames == 1) {
                        filetype = "MP3";
                        sampleRate = rate;
                        samplesPerFrame = spf;
                    }
                }
                pos += frameLen;
                have = 0;
                if (!listener.onProgress((double) pos / length)) {
                    break;
                }
            }
            if (numFrames == 0) {
                throw new IOException("No MP3 frames in " + file);
            }
            bitrate = (int) (kbpsSum / numFrames);
            trimArrays();
        } finally {
            in.close();
        }
    }

    private static int mp3Gain(byte[] buf, int sideInfo, boolean mpeg1, int nch) {
        int bit = sideInfo * 8;
        int granules;
        int rest;  // bits after global_gain up to the next granule/channel entry
        if (mpeg1) {
            bit += 9 + (nch == 1 ? 5 : 3) + 4 * nch;
            granules = 2;
            rest = 4 + 1 + 22 + 3;
        } else {
            bit += 8 + (nch == 1 ? 1 : 2);
            granules = 1;
            rest = 9 + 1 + 22 + 2;
        }
        int gain = 0;
        for (int i = 0; i < granules * nch; i++) {
            int part23Length = readBits(buf, bit, 12);
            int globalGain = readBits(buf, bit + 21, 8);
            if (part23Length > 0 && globalGain > gain) {
                gain = globalGain;
            }
            bit += 12 + 9 + 8 + rest;
        }
        return gain;
    }

    private static int readBits(byte[] buf, int bit, int count) {
        int value = 0;
        for (int i = bit; i < bit + count; i++) {
            value = value << 1 | ((buf[i >> 3] >> (7 - (i & 7))) & 1);
        }
        return value;
    }

    /**
     * Reads the RIFF chunks up to "data". Returns false when the samples aren't 16-bit PCM. A
     * frame's gain is its largest sample magnitude, scaled to 0..255.
     */
    private boolean readWav(ProgressListener listener) throws IOException {
        long length = file.length();
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 65536));
        try {
            byte[] id = new byte[4];
            in.readFully(id);
            skipFully(in, 4);
            if (!new String(id, "ISO-8859-1").equals("RIFF")) {
                throw new IOException("Not a WAV file: " + file);
            }
            in.readFully(id);
            if (!new String(id, "ISO-8859-1").equals("WAVE")) {
                throw new IOException("Not a WAV file: " + file);
            }
            long pos = 12;
            int format = 0;
            int bits = 0;
            long dataLen;
            while (true) {
                in.readFully(id);
                long chunkLen = readLe32(in) & 0xffffffffL;
                pos += 8;
                String chunk = new String(id, "ISO-8859-1");
                if (chunk.equals("data")) {
                    dataLen = chunkLen;
                    break;
                }
                if (chunk.equals("fmt ")) {
                    format = readLe16(in);
                    channels = readLe16(in);
                    sampleRate = readLe32(in);
                    skipFully(in, 6);  // byte rate, block align
                    bits = readLe16(in);
                    skipFully(in, chunkLen - 16 + (chunkLen & 1));
                } else {
                    skipFully(in, chunkLen + (chunkLen & 1));
                }
                pos += chunkLen + (chunkLen & 1);
            }
            if (format != 1 || bits != 16) {
                return false;
            }
            filetype = "WAV";
            samplesPerFrame = WAV_SAMPLES_PER_FRAME;
            bitrate = sampleRate * channels * 16 / 1000;
            long end = Math.min(pos + dataLen, length);
            int frameBytes = WAV_SAMPLES_PER_FRAME * channels * 2;
            byte[] buf = new byte[frameBytes];
            while (pos < end) {
                int len = readUpTo(in, buf, 0, (int) Math.min(frameBytes, end - pos));
                len -= len % (channels * 2);
                if (len == 0) {
                    break;
                }
                int peak = 0;
                for (int i = 0; i < len; i += 2) {
                    int sample = (short) ((buf[i] & 0xff) | buf[i + 1] << 8);
                    peak = Math.max(peak, Math.abs(sample));
                }
                addFrame((int) pos, len, Math.min(255, peak >> 7));
                pos += len;
                if (!listener.onProgress((double) pos / length)) {
                    break;
                }
            }
            trimArrays();
            return true;
        } catch (EOFException e) {
            throw new IOException("Broken WAV file: " + file, e);
        } finally {
            in.close();
        }
    }

    private static int readLe16(DataInputStream in) throws IOException {
        return in.readUnsignedByte() | in.readUnsignedByte() << 8;
    }

    private static int readLe32(DataInputStream in) throws IOException {
        return readLe16(in) | readLe16(in) << 16;
    }

    private static int readUpTo(InputStream in, byte[] buf, int off, int len) throws IOException {
        int total = 0;
        while (total < len) {
            int n = in.read(buf, off + total, len - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }

    private static void skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long n = in.skip(count);
            if (n <= 0) {
                throw new EOFException();
            }
            count -= n;
        }
    }

    /** "MP3" or "WAV". */
    public String getFiletype() {
        return filetype;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /** Average bitrate in kbps. */
    public int getBitrate() {
        return bitrate;
    }

    public int getNumFrames() {
        return numFrames;
    }

    /** One gain (0..255) per frame, in frame order. */
    public int[] getFrameGains() {
        return frameGains;
    }

    public int getSamplesPerFrame() {
        return samplesPerFrame;
    }

    /** The byte offset in the file where the frame starts; past the last frame, the end of the audio. */
    public int getByteOffset(int frame) {
        if (frame < numFrames) {
            return frameOffsets[frame];
        }
        return numFrames == 0 ? 0 : frameOffsets[numFrames - 1] + frameLens[numFrames - 1];
    }

    /** Nothing stays open between calls (the writers open the file themselves), so nothing to release. */
    public void close() {
    }

    /** Writes a file of the same format holding numFrames frames from startFrame. */
    public void saveRange(File out, int startFrame, int numFrames) throws IOException {
        insertSegment(out, startFrame, numFrames, 0, 0);
    }

    /** Writes the two frame ranges one after the other; ranges are cut off at the last frame. */
    public void insertSegment(File out, int start1, int len1, int start2, int len2) throws IOException {
        RandomAccessFile in = new RandomAccessFile(file, "r");
        OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
        try {
            if (filetype.equals("WAV")) {
                writeWavHeader(os, rangeBytes(start1, len1) + rangeBytes(start2, len2));
            }
            copyFrames(in, os, start1, len1);
            copyFrames(in, os, start2, len2);
        } finally {
            in.close();
            os.close();
        }
    }

    private long rangeBytes(int start, int len) {
        long total = 0;
        for (int i = start; i < Math.min(start + len, numFrames); i++) {
            total += frameLens[i];
        }
        return total;
    }

    private void copyFrames(RandomAccessFile in, OutputStream os, int start, int len) throws IOException {
        byte[] buf = new byte[8192];
        for (int i = start; i < Math.min(start + len, numFrames); i++) {
            if (frameLens[i] > buf.length) {
                buf = new byte[frameLens[i]];
            }
            in.seek(frameOffsets[i]);
            in.readFully(buf, 0, frameLens[i]);
            os.write(buf, 0, frameLens[i]);
        }
    }

    private void writeWavHeader(OutputStream os, long dataLen) throws IOException {
        os.write("RIFF".getBytes("ISO-8859-1"));
        writeLe(os, 36 + dataLen, 4);
        os.write("WAVEfmt ".getBytes("ISO-8859-1"));
        writeLe(os, 16, 4);
        writeLe(os, 1, 2);
        writeLe(os, channels, 2);
        writeLe(os, sampleRate, 4);
        writeLe(os, sampleRate * channels * 2, 4);
        writeLe(os, channels * 2, 2);
        writeLe(os, 16, 2);
        os.write("data".getBytes("ISO-8859-1"));
        writeLe(os, dataLen, 4);
    }

    private static void writeLe(OutputStream os, long value, int bytes) throws IOException {
        for (int i = 0; i < bytes; i++) {
            os.write((int) (value >> (8 * i)) & 0xff);
        }
    }
}
