// Stand-in for the computer-side host's speech parts (see shared/host-api.md): "tts" gives a
// tone per character instead of speech, "asr" describes the WAV it got instead of recognizing it.
package stubhost;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Builds a 16 kHz mono 16-bit WAV from text, one tone per code point (at most 1200), pitched by
 * the preset's index and the code point modulo 7, and reads a RIFF/WAVE by walking its chunks to
 * the first data chunk, giving its duration, format, byte count and, only for 16-bit audio, RMS
 * and peak level in a Chinese sentence.
 */
final class Wav {
    private static final int RATE = 16_000;

    private Wav() {}

    /** 16 kHz mono 16-bit WAV: 150 ms of silence, 100 ms per character (a tone, or silence for a space), 150 ms. */
    static byte[] speak(String text, String preset) {
        double base = 240 + 40 * (StubHost.PRESETS.indexOf(preset) + 1);
        int[] cps = text.codePoints().limit(1200).toArray();
        int seg = RATE / 10, edge = RATE * 3 / 20;
        ByteBuffer pcm = ByteBuffer.allocate((edge * 2 + seg * cps.length) * 2).order(ByteOrder.LITTLE_ENDIAN);
        pcm.position(edge * 2);
        for (int cp : cps) {
            double f = base * (1 + (cp % 7) / 12.0);
            for (int i = 0; i < seg; i++) {
                double env = Math.min(1, Math.min(i, seg - i) / (RATE / 100.0));
                double v = Character.isWhitespace(cp) ? 0 : Math.sin(2 * Math.PI * f * i / RATE) * env * 0.3;
                pcm.putShort((short) (v * 32767));
            }
        }
        return wav(pcm.array());
    }

    private static byte[] wav(byte[] pcm) {
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
            .putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + pcm.length);
        out.writeBytes(h.array());
        out.writeBytes(pcm);
        return out.toByteArray();
    }

    /** What the recording is: its length, format, size and loudness; "" when it holds no samples. */
    static String describe(byte[] b) {
        if (b.length < 12 || !tag(b, 0, "RIFF") || !tag(b, 8, "WAVE")) throw new StubHost.Fail(400, "not a WAV file");
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 0, rate = 0, bits = 0, at = -1, len = 0;
        for (long p = 12; p + 8 <= b.length; ) {
            int i = (int) p;
            long size = bb.getInt(i + 4) & 0xffffffffL;
            if (tag(b, i, "fmt ") && i + 24 <= b.length) {
                channels = bb.getShort(i + 10);
                rate = bb.getInt(i + 12);
                bits = bb.getShort(i + 22);
            }
            if (tag(b, i, "data")) {
                at = i + 8;
                len = (int) Math.min(size, b.length - at);
                break;
            }
            p += 8 + size + (size & 1);
        }
        if (channels <= 0 || rate <= 0 || bits <= 0 || at < 0) throw new StubHost.Fail(400, "WAV without fmt or data chunk");
        if (len == 0) return "";
        double seconds = len / ((double) rate * channels * bits / 8);
        double sum = 0, peak = 0;
        int n = bits == 16 ? len / 2 : 0;
        for (int k = 0; k < n; k++) {
            double v = Math.abs(bb.getShort(at + 2 * k) / 32768.0);
            sum += v * v;
            peak = Math.max(peak, v);
        }
        String level = n == 0 ? "" : String.format(Locale.ROOT, "，音量 %.1f%%，峰值 %.1f%%", 100 * Math.sqrt(sum / n), 100 * peak);
        return String.format(Locale.ROOT, "听到一段 %.2f 秒的录音（%d Hz，%d 声道，%d 位，%d 字节%s）", seconds, rate, channels, bits, len, level);
    }

    private static boolean tag(byte[] b, int at, String id) {
        return at + 4 <= b.length && new String(b, at, 4, StandardCharsets.US_ASCII).equals(id);
    }
}
